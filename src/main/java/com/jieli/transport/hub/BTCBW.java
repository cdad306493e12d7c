/*
 * Encodes and decodes a 31-byte command header that starts with ASCII "JLBT", optionally followed
 * by payload bytes. createFromBuf checks the magic and minimum length, reads the multi-byte fields
 * as big-endian into a new instance and copies any trailing bytes into data. getBtcBWFrame writes
 * the same layout back. The nested control block fills offsets 15 to 30 with op, address, length,
 * status and five reserved bytes.
 */
package com.jieli.transport.hub;

public final class BTCBW {
    /**
     * Inner, non-static class, so an instance needs an enclosing BTCBW; each BTCBW creates its own
     * through the field initializer below.
     */
    public final class BTCBW_CB_t {
        byte OP = 0x0;
        int  Address = 0x0;                    // 信息type
        int  Length = 0x0;                     // 检索命令的长度
        short Status = 0x0;
        /**
         * These five bytes fill frame offsets 26 to 30 and are copied unchanged in both
         * directions.
         */
        byte reserve[] = new byte[5];
    }

    final int           BTCBW_signature = 0x4A4C4254;    // 长度为4个字节，为0x4A 0x4C 0x42 0x54 ("JLBT")
    int                 BTCBW_tag = 0x0;                    // 命令包的标识
    int                 BTCBW_DataTransferLength = 0x0;     // 需求传输的数据量
    int                 BTCBW_DataCBLength = 0x0;
    byte                BTCBW_flags = 0x0;
    byte                BTCBW_reserved = 0x0;
    /**
     * Defaults to 0x10; createFromBuf replaces it with byte 14 of the received frame.
     */
    byte                BTCBW_CBLength = 0x10;
    BTCBW.BTCBW_CB_t    BTCBW_CB = new BTCBW_CB_t();

    /**
     * Left null when a parsed frame is exactly 31 bytes long.
     */
    byte[] data;                     //应用层协议内容 (CBW之后的协议内容)

    public static BTCBW createFromBuf(byte[] buf) {
        BTCBW m;

        // A buffer shorter than the 31-byte header, or one whose first four bytes are not "JLBT",
        // makes the method return null instead of throwing.
        if (buf.length >= 31 && buf[0] == (byte) 'J' && buf[1] == (byte) 'L' && buf[2] == (byte) 'B' && buf[3] == (byte) 'T') {
            m = new BTCBW();
            // Big-endian: buf[4] is the most significant byte. The shift by 24 pushes
            // sign-extension bits out, and the lower bytes are masked to clear them; for example
            // (byte) 0x80 in buf[7] contributes 0x80, not 0xFFFFFF80.
            m.BTCBW_tag = (((int) buf[4]) << 24) | ((((int) buf[5]) << 16) & 0x00FF0000) | ((((int) buf[6]) << 8) & 0x0000FF00) |
                    (((int) buf[7]) & 0x000000FF);
            m.BTCBW_DataTransferLength = (((int) buf[8]) << 24) | ((((int) buf[9]) << 16) & 0x00FF0000) | ((((int) buf[10]) << 8) & 0x0000FF00) |
                    (((int) buf[11]) & 0x000000FF);
            // Takes byte 11, the same byte as the low byte of the transfer length, as an unsigned
            // value from 0 to 255.
            m.BTCBW_DataCBLength = buf[11] & 0xFF;
            m.BTCBW_flags = buf[12];
            m.BTCBW_reserved = buf[13];
            m.BTCBW_CBLength = buf[14];
            m.BTCBW_CB.OP = buf[15];
            m.BTCBW_CB.Address = (((int) buf[16]) << 24) | ((((int) buf[17]) << 16) & 0x00FF0000) | ((((int) buf[18]) << 8) & 0x0000FF00) |
                    (((int) buf[19]) & 0x000000FF);
            m.BTCBW_CB.Length = (((int) buf[20]) << 24) | ((((int) buf[21]) << 16) & 0x00FF0000) | ((((int) buf[22]) << 8) & 0x0000FF00) |
                    (((int) buf[23]) & 0x000000FF);
            // Cast to short, so a status above 0x7FFF becomes negative.
            m.BTCBW_CB.Status = (short) ((((int) buf[24]) << 8) & 0x0000FF00 | (((int) buf[25]) & 0x000000FF));
            m.BTCBW_CB.reserve[0] = buf[26];
            m.BTCBW_CB.reserve[1] = buf[27];
            m.BTCBW_CB.reserve[2] = buf[28];
            m.BTCBW_CB.reserve[3] = buf[29];
            m.BTCBW_CB.reserve[4] = buf[30];

            if (buf.length == 31){
                m.data = null;
            } else {
                m.data = new byte[buf.length -31];
                System.arraycopy(buf, 31, m.data, 0, buf.length -31);
            }
            return m;
        }
        return null;
    }

    public byte[] getBtcBWFrame() {
        byte[] buf;
        // Null data and an empty array both produce a bare 31-byte header.
        if (data != null && data.length > 0){
            buf = new byte[31 + data.length];
        } else {
            buf = new byte[31];
        }

        buf[0] = 'J';
        buf[1] = 'L';
        buf[2] = 'B';
        buf[3] = 'T';
        // Each byte cast keeps only the low 8 bits of its shift, so values are written big-endian,
        // mirroring createFromBuf.
        buf[4] = (byte) (BTCBW_tag >> 24);
        buf[5] = (byte) (BTCBW_tag >> 16);
        buf[6] = (byte) (BTCBW_tag >> 8);
        buf[7] = (byte) (BTCBW_tag >> 0);
        buf[8] = (byte) (BTCBW_DataTransferLength >> 24);
        buf[9] = (byte) (BTCBW_DataTransferLength >> 16);
        buf[10] = (byte) (BTCBW_DataTransferLength >> 8);
        buf[11] = (byte) (BTCBW_DataTransferLength >> 0);
        buf[12] = (byte) (BTCBW_flags >> 0);
        buf[13] = (byte) (BTCBW_reserved >> 0);
        buf[14] = (byte) (BTCBW_CBLength >> 0);
        buf[15] = (byte) (BTCBW_CB.OP >> 0);
        buf[16] = (byte) (BTCBW_CB.Address >> 24);
        buf[17] = (byte) (BTCBW_CB.Address >> 16);
        buf[18] = (byte) (BTCBW_CB.Address >> 8);
        buf[19] = (byte) (BTCBW_CB.Address >> 0);
        buf[20] = (byte) (BTCBW_CB.Length >> 24);
        buf[21] = (byte) (BTCBW_CB.Length >> 16);
        buf[22] = (byte) (BTCBW_CB.Length >> 8);
        buf[23] = (byte) (BTCBW_CB.Length >> 0);
        buf[24] = (byte) (BTCBW_CB.Status >> 8);
        buf[25] = (byte) (BTCBW_CB.Status >> 0);
        buf[26] = BTCBW_CB.reserve[0];
        buf[27] = BTCBW_CB.reserve[1];
        buf[28] = BTCBW_CB.reserve[2];
        buf[29] = BTCBW_CB.reserve[3];
        buf[30] = BTCBW_CB.reserve[4];

        if (data != null && data.length > 0){
            System.arraycopy(data, 0, buf, 31, data.length);
        }

        return buf;
    }
}
