/*
 * Encodes and decodes a 13-byte status reply that starts with ASCII "BTST". The tag sits
 * big-endian at offsets 4 to 7, mode at 8, mode status at 9, a big-endian two-byte data residue at
 * 10 and 11, and the status at 12. createFromBuf parses a received frame into a new instance. The
 * three-argument constructor and getBtcSwFrame build an outgoing frame whose mode fields stay
 * zero.
 */
package com.jieli.transport.hub;

/*
long Tag: 校验用的;
BYTE Mode: 模式 (16进制)
BYTE ModeStatus: 模式状态 (16进制)
WORD DataResidue: 传送到HUB的剩余数据长度 10个字节传输结束后， 应该为0.   WORD长度 2个字节
BYTE Status: 处理命令的状态 (16进制)
*/

public final class BTCSW {
    final int BTCSW_signature = 0x42545354;    // 长度为4个字节，为 ("BTST")
    int BTCSW_Tag = 0x0;                    // 命令包的标识
    byte BTCSW_Mode = 0x0;
    byte BTCSW_ModeStatus = 0;
    short BTCSW_DataResidue = 0;         // 响应请求的数据长度
    byte BTCSW_status = 0x0;                // SD Card　忙,空闲,发生错误

    public BTCSW() {
    }

    public static BTCSW createFromBuf(byte[] buf) {
        BTCSW m;

        // Requires exactly 13 bytes; a null buffer, any other length or a wrong magic returns
        // null.
        if (buf != null && buf.length == 13 && buf[0] == (byte) 'B' && buf[1] == (byte) 'T' && buf[2] == (byte) 'S' && buf[3] == (byte) 'T') {
            m = new BTCSW();
            m.BTCSW_Tag = (((int) buf[4]) << 24) | ((((int) buf[5]) << 16) & 0x00FF0000) | ((((int) buf[6]) << 8) & 0x0000FF00) |
                    (((int) buf[7]) & 0x000000FF);
            m.BTCSW_Mode = buf[8];
            m.BTCSW_ModeStatus = buf[9];
            m.BTCSW_DataResidue = (short) ((((int) buf[10]) << 8) & 0x0000FF00 | (((int) buf[11]) & 0x000000FF));
            m.BTCSW_status = buf[12];
            return m;
        }
        return null;
    }

    public BTCSW(int tag, int dataresidue, byte status) {
        this.BTCSW_Tag = tag;
        // Keeps only the low 16 bits; for example 0x12345 is stored as 0x2345.
        this.BTCSW_DataResidue = (short) dataresidue;
        this.BTCSW_status = status;
    }

    public byte[] getBtcSwFrame() {
        byte[] buf;
        buf = new byte[13];
        buf[0] = 'B';
        buf[1] = 'T';
        buf[2] = 'S';
        buf[3] = 'T';
        buf[4] = (byte) (BTCSW_Tag >> 24);
        buf[5] = (byte) (BTCSW_Tag >> 16);
        buf[6] = (byte) (BTCSW_Tag >> 8);
        buf[7] = (byte) (BTCSW_Tag >> 0);
        buf[8] = BTCSW_Mode;
        buf[9] = BTCSW_ModeStatus;
        // The residue goes out high byte first, matching the parse in createFromBuf.
        buf[10] = (byte) (BTCSW_DataResidue >> 8);
        buf[11] = (byte) (BTCSW_DataResidue >> 0);
        buf[12] = (byte) (BTCSW_status >> 0);

        return buf;
    }
}
