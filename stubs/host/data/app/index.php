<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>Share the app</title></head>
<body><h1>Share the app</h1><p>Scan to download: http://app.vendor.example:8800/app/index.php</p></body></html>
