<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>分享应用</title></head>
<body><h1>分享应用</h1><p>扫码下载：http://app.vendor.example:8800/app/indexCN.php</p></body></html>
