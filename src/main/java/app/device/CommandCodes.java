package app.device;

/**
 * Every field is public, static and not final, so an assignment anywhere changes the value for all
 * users of this class.
 */
public final class CommandCodes {
    /**
     * Entries sharing a letter form one group: codeA, codeA0, codeA1 and valueA2 belong together.
     * The hex strings mix upper and lower case, so equals treats "0D01" and "0d01" as different;
     * compare case-insensitively or in one case.
     */
    public static String codeA = "0D01";
    public static String codeA0 = "0e01";
    public static String codeA1 = "0152";
    public static int valueA2 = 0x23;

    public static String codeB = "0D02";
    public static String codeB0 = "0e07";
    public static String codeB1 = "0151";
    public static int valueB2 = 0x24;

    public static String codeC = "0D03";
    public static String codeC0 = "0e03";
    public static String codeC1 = "0150";
    public static int valueC2 = 0x25;

    public static String codeD = "0D04";
    public static String codeD0 = "0e05";
    public static String codeD1 = "2301";
    public static int valueD2 = 0x26;

    public static String codeE = "0D05";
    public static String codeE0 = "0e08";
    public static String codeE1 = "2302";
    public static int valueE2 = 0x27;

    public static String codeF = "0D07";
    public static String codeF0 = "0e09";
    public static String codeF1 = "2303";
    public static int valueF2 = 0x28;

    public static String codeG = "0D0E";
    public static String codeG0 = "0e0a";
    public static String codeG1 = "2304";
    public static int valueG2 = 0x29;

    public static String codeH = "0D0F";
    public static String codeH0 = "0e17";
    public static String codeH1 = "2305";
    public static int valueH2 = 0x2A;

    public static String codeI = "0D10";
    public static String codeI0 = "0e18";
    public static String codeI1 = "2306";
    public static int valueI2 = 0x2B;

    /**
     * Codes are not all four digits. This group and codeL to codeN use six, so text matching
     * cannot assume a fixed length.
     */
    public static String codeJ = "0D0601";
    public static String codeJ0 = "0e19";
    public static String codeJ1 = "2307";
    public static int valueJ2 = 0x2C;

    public static String codeK = "0D0602";
    public static String codeK0 = "0e1a";
    public static String codeK1 = "2308";
    public static int valueK2 = 0x2D;

    public static String codeL = "100101";
    public static String codeL0 = "0e0b";
    public static String codeL1 = "2309";
    public static int valueL2 = 0x2E;

    public static String codeM = "100201";
    public static String codeM0 = "0e1c";
    public static String codeM1 = "0601";
    public static int valueM2 = 0x2F;

    public static String codeN = "100301";
    public static String codeN0 = "0e1d";
    public static String codeN1 = "0602";
    public static int valueN2 = 0x30;

    public static String codeO = "1000";
    public static String codeO0 = "0e1b";
    public static String codeO1 = "0603";
    public static int valueO2 = 0x31;

    public static String codeP = "1001";
    public static String codeP0 = "0e0c";
    public static String codeP1 = "0604";
    public static int valueP2 = 0x32;

    public static String codeQ = "1002";
    public static String codeQ0 = "0e22";
    public static String codeQ1 = "0605";
    public static int valueQ2 = 0x33;

    public static String codeR = "1003";
    public static String codeR0 = "0e23";
    /**
     * valueR1, valueS1 to valueZ1, valueLa2 to valueLz2 and valueA2 to valueR2 together run from
     * 0x00 to 0x34 in steps of one, with no gaps or repeats. A new value stays unique in that run
     * only if it is 0x35 or above.
     */
    public static int valueR1 = 0x0;
    public static int valueR2 = 0x34;

    public static String codeS = "1004";
    public static String codeS0 = "0e0e";
    public static int valueS1 = 0x01;
    /**
     * valueS2 to valueZ2 and valueLa3 to valueLd3 count from 0x00 to 0x0B. valueLe3, valueLf3 and
     * valueLg3 do not continue that count.
     */
    public static int valueS2 = 0x0;

    public static String codeT = "0401";
    public static String codeT0 = "0e15";
    public static int valueT1 = 0x02;
    public static int valueT2 = 0x01;

    public static String codeU = "0402";
    public static String codeU0 = "0e16";
    public static int valueU1 = 0x03;
    public static int valueU2 = 0x02;

    public static String codeV = "0403";
    public static String codeV0 = "0e10";
    public static int valueV1 = 0x04;
    public static int valueV2 = 0x03;

    public static String codeW = "0404";
    public static String codeW0 = "0e12";
    public static int valueW1 = 0x05;
    public static int valueW2 = 0x04;

    public static String codeX = "0405";
    public static String codeX0 = "0e0f";
    public static int valueX1 = 0x06;
    public static int valueX2 = 0x05;

    public static String codeY = "0407";
    public static String codeY0 = "0e11";
    public static int valueY1 = 0x07;
    public static int valueY2 = 0x06;

    public static String codeZ = "0408";
    public static String codeZ0 = "0e13";
    public static int valueZ1 = 0x08;
    public static int valueZ2 = 0x07;

    /**
     * These three codes are eight space-separated byte pairs, not one run of digits. Matching them
     * against unspaced text needs the spaces removed first.
     */
    public static String codeLa = "ff 3f 00 00 00 00 00 00";
    public static String codeLa0 = "0409";
    public static String codeLa1 = "0e14";
    public static int valueLa2 = 0x09;
    public static int valueLa3 = 0x08;

    public static String codeLb = "33 3f 00 00 00 00 00 00";
    public static String codeLb0 = "0507";
    public static String codeLb1 = "0f01";
    public static int valueLb2 = 0x0A;
    public static int valueLb3 = 0x09;

    public static String codeLc = "32 3f 00 00 00 00 00 00";
    public static String codeLc0 = "0508";
    public static String codeLc1 = "0f02";
    public static int valueLc2 = 0x0B;
    public static int valueLc3 = 0x0A;

    public static String codeLd = "0c01";
    public static String codeLd0 = "0500";
    public static String codeLd1 = "1101";
    public static int valueLd2 = 0x0C;
    public static int valueLd3 = 0x0B;

    public static String codeLe = "0c02";
    public static String codeLe0 = "0501";
    public static String codeLe1 = "1102";
    public static int valueLe2 = 0x0D;
    public static int valueLe3 = 0x10;

    public static String codeLf = "0c03";
    public static String codeLf0 = "0502";
    public static String codeLf1 = "1105";
    public static int valueLf2 = 0x0E;
    public static int valueLf3 = 0x20;

    public static String codeLg = "0c04";
    public static String codeLg0 = "050b";
    public static String codeLg1 = "1103";
    public static int valueLg2 = 0x0F;
    public static int valueLg3 = 0xAA;

    public static String codeLh = "0c05";
    public static String codeLh0 = "050c";
    public static String codeLh1 = "1104";
    public static int valueLh2 = 0x10;
    /**
     * codeLh3 to codeLk3 are strings while the other *3 fields are ints, so code reading them by
     * suffix must handle both types.
     */
    public static String codeLh3 = "0C20";

    public static String codeLi = "0c06";
    public static String codeLi0 = "0506";
    public static String codeLi1 = "0119";
    public static int valueLi2 = 0x11;
    /**
     * codeLi3 holds the same digits as codeLk, and codeLj3 the same as codeLe, differing only in
     * case. A case-insensitive lookup cannot tell these pairs apart.
     */
    public static String codeLi3 = "0C21";

    public static String codeLj = "0c18";
    public static String codeLj0 = "0509";
    public static String codeLj1 = "0120";
    public static int valueLj2 = 0x12;
    public static String codeLj3 = "0C02";

    public static String codeLk = "0c21";
    public static String codeLk0 = "0505";
    public static String codeLk1 = "0121";
    public static int valueLk2 = 0x13;
    public static String codeLk3 = "1C2F";

    public static String codeLl = "0c22";
    public static String codeLl0 = "0520";
    public static String codeLl1 = "0124";
    public static int valueLl2 = 0x14;

    public static String codeLm = "0c23";
    public static String codeLm0 = "0521";
    public static String codeLm1 = "0125";
    public static int valueLm2 = 0x15;

    public static String codeLn = "0c24";
    public static String codeLn0 = "0523";
    public static String codeLn1 = "0126";
    public static int valueLn2 = 0x16;

    public static String codeLo = "0c00";
    public static String codeLo0 = "0524";
    public static String codeLo1 = "0127";
    public static int valueLo2 = 0x17;

    public static String codeLp = "0901";
    public static String codeLp0 = "0525";
    public static String codeLp1 = "0122";
    public static int valueLp2 = 0x18;

    public static String codeLq = "0201";
    public static String codeLq0 = "0528";
    public static String codeLq1 = "0123";
    public static int valueLq2 = 0x19;

    public static String codeLr = "0202";
    public static String codeLr0 = "0529";
    public static String codeLr1 = "0133";
    public static int valueLr2 = 0x1A;

    public static String codeLs = "0203";
    public static String codeLs0 = "0526";
    public static String codeLs1 = "012B";
    public static int valueLs2 = 0x1B;

    public static String codeLt = "0204";
    public static String codeLt0 = "0527";
    public static String codeLt1 = "012A";
    public static int valueLt2 = 0x1C;

    public static String codeLu = "0205";
    public static String codeLu0 = "052a";
    public static String codeLu1 = "012F";
    public static int valueLu2 = 0x1D;

    public static String codeLv = "0101";
    public static String codeLv0 = "0522";
    public static String codeLv1 = "0131";
    public static int valueLv2 = 0x1E;

    public static String codeLw = "0102";
    public static String codeLw0 = "052b";
    public static String codeLw1 = "0130";
    public static int valueLw2 = 0x1F;

    public static String codeLx = "0104";
    public static String codeLx0 = "2001";
    public static String codeLx1 = "0132";
    public static int valueLx2 = 0x20;

    public static String codeLy = "0154";
    public static String codeLy0 = "2002";
    public static String codeLy1 = "012E";
    public static int valueLy2 = 0x21;

    public static String codeLz = "0105";
    public static String codeLz0 = "2003";
    public static String codeLz1 = "012C";
    public static int valueLz2 = 0x22;
}
