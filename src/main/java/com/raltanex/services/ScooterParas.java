package com.raltanex.services;

/**
 * Mirror of the scooter settings block: update_para reads bytes 0 to 5 of a reply, so it needs at
 * least six, and UpdateRidemodeBean packs the fields back into ridecmdbyte with the same bit
 * layout.
 */
public class ScooterParas {
    // 以下的命令字内容：
    public int ride_mode = 0; // 0：节能，1：标准，2：运动；
    public boolean noskate_start_enable = false;
    public boolean three_gear_enable = false; // 3档模式，开/关
    public boolean cruise_enable = false; // 定速巡航-开/关
    public int speedlimit = 20; // 巡航的定速速度。用户调节。默认：20
    public boolean standstick_alarm_enable = false; // 息定报警 -开/关
    public boolean always_power_on_eanble = false; // 常电源时间-- 开/关
    public boolean rearlight_alwayon_enable = false; // 尾灯--是否长亮 -开/关
    public boolean audio_auto_play_enable = false; // 车辆启动音-开/关
    public boolean auto_lamp_enable = false;

    public int nfc_enable = 0; // 0:关闭，1，2 见 bit6/bit7
    public boolean miles_enable = false; // 英里切换 -开/关


    //set the data for ride_mode_bean
    public byte[] ridecmdbyte = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

    // for update the para from the result
    public void update_para(byte[] blebytes) {
        //byte-0 : bit0 noskate start
        //bit1 cruise
        //bit2 3gear
        //bit4 5th check the ride mode
        //bit 6th rear light always
        //byte-3 :  speed limit
        //byte-4 :
        //bit0 standstill alarm enable
        //bit3 alwayspoweron enable
        //bit4 audio auto play on/off
        //bit5 auto lamp
        //bit 6 7 nfc
        //byte-5:
        //bit0 mils enable or off

        // para of byte0:
        if ((blebytes[0] & 0x01) > 0)
            noskate_start_enable = true;
        else
            noskate_start_enable = false;
        if ((blebytes[0] & 0x02) > 0)
            cruise_enable = true;
        else
            cruise_enable = false;
        if ((blebytes[0] & 0x04) > 0)
            three_gear_enable = true;
        else three_gear_enable = false;
        // Bits 4-5 give the ride mode, 0 to 3; e.g. byte 0x25 gives 0x20 / 16 = 2.
        ride_mode = (blebytes[0] & 0x30) / 16;
        if ((blebytes[0] & 0x40) > 0)
            rearlight_alwayon_enable = true;
        else rearlight_alwayon_enable = false;

        // Java bytes are signed, so a raw value above 127 arrives negative, e.g. 0xC8 gives -56.
        speedlimit = blebytes[3];

        if ((blebytes[4] & 0x01) > 0)
            standstick_alarm_enable = true;
        else standstick_alarm_enable = false;

        if ((blebytes[4] & 0x08) > 0)
            always_power_on_eanble = true;
        else always_power_on_eanble = false;

        if ((blebytes[4] & 0x10) > 0)
            audio_auto_play_enable = true;
        else audio_auto_play_enable = false;

        if ((blebytes[4] & 0x20) > 0)
            auto_lamp_enable = true;
        else auto_lamp_enable = false;

        // Bits 6-7: 0x80 gives 2, 0x40 gives 1; both set or both clear give 0.
        int nfc_temp = blebytes[4] & 0xC0;
        if (nfc_temp == 0x80) {
            nfc_enable = 2;
        } else if (nfc_temp == 0x40) {
            nfc_enable = 1;
        } else {
            nfc_enable = 0;
        }

        if ((blebytes[5] & 0x01) > 0)
            miles_enable = true;
        else miles_enable = false;


    }

//update the ridemode bean
    public void UpdateRidemodeBean() {
        // Keeps bits 0-3 and 6 and clears 4, 5 and 7; with bits 4-5 zero the addition acts as an
        // OR, which holds only for ride_mode 0 to 3, e.g. 2 adds 0x20. Bytes 1, 2, 6 and 7 are
        // never written here.
        ridecmdbyte[0] &= 0x4F; // clear bit4, bit5, bit7, update

        ridecmdbyte[0] += (ride_mode * 16);
        if (noskate_start_enable)
            ridecmdbyte[0] |= 0x01;
        else
            ridecmdbyte[0] &= 0xFE;// clear bit 0

        if (cruise_enable)
            ridecmdbyte[0] |= 0x02;
        else
            ridecmdbyte[0] &= 0xFD;// clear bit 1

        if (three_gear_enable)
            ridecmdbyte[0] |= 0x04;
        else
            ridecmdbyte[0] &= 0xFB;

        if (rearlight_alwayon_enable)
            ridecmdbyte[0] |= 0x40;
        else
            ridecmdbyte[0] &= 0xBF;

        // Bit 7 is always set on the outgoing byte, though update_para does not read it.
        ridecmdbyte[0] |= 0x80;


        // Only the low 8 bits of speedlimit are kept.
        ridecmdbyte[3] = (byte) speedlimit;

        if (standstick_alarm_enable)
            ridecmdbyte[4] |= 0x01;
        else
            ridecmdbyte[4] &= 0xFE;

        if (always_power_on_eanble)
            ridecmdbyte[4] |= 0x08;
        else
            ridecmdbyte[4] &= 0xF7;

        if (audio_auto_play_enable)
            ridecmdbyte[4] |= 0x010;
        else
            ridecmdbyte[4] &= 0xEF;

        if (auto_lamp_enable)
            ridecmdbyte[4] |= 0x020;
        else
            ridecmdbyte[4] &= 0xDF;

        // Both NFC bits are cleared first, so nfc_enable 0 or any value other than 1 or 2 leaves
        // them clear.
        ridecmdbyte[4] &= 0x3F;
        if (nfc_enable == 2) {
            ridecmdbyte[4] |= 0x080;
        } else if (nfc_enable == 1) {
            ridecmdbyte[4] |= 0x040;
        }

        if (miles_enable)
            ridecmdbyte[5] |= 0x01;
        else
            ridecmdbyte[5] &= 0xFE;

    }


}
