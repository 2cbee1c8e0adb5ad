/*
 * Holds hex command strings and small int codes as public static fields for other classes to read.
 * There are no methods, and no field is final, so assigning to one anywhere changes what every
 * reader sees afterwards. The upper part is made of groups named by a letter suffix (A to Z, then
 * La to Lz). Each group has a main code string and a string with suffix 0, then more strings or
 * ints with suffixes 1 to 3, in a layout that changes from one run of groups to the next. The
 * lower part holds the CMD_ strings, arranged in blocks by the unit byte.
 */
package app.device;

/**
 * Used only through its static fields. The class declares no constructor, so Java's implicit
 * public one still allows new CommandCodes(), which holds no state of its own.
 */
public final class CommandCodes {
    /**
     * Strings in the upper part mix upper and lower case: codeA is "0D01" while codeA0 is "0e01",
     * and codeLs1 is "012B". String.equals is case-sensitive, so "0D01".equals("0d01") is false,
     * and a match against text written in the other case fails unless equalsIgnoreCase is used.
     */
    public static String codeA = "0D01";
    public static String codeA0 = "0e01";
    /**
     * The X1 strings run in group order: codeA1 to codeC1 count down as 0152, 0151 and 0150.
     * codeD1 to codeL1 count up from 2301 to 2309, and codeM1 to codeQ1 count up from 0601 to
     * 0605. Groups R to Z have an int in the X1 place instead of a string.
     */
    public static String codeA1 = "0152";
    /**
     * One int per group forms a single unbroken run from 0x00 to 0x34, with no value repeated.
     * valueR1 is 0x00, and valueS1 to valueZ1 are 0x01 to 0x08. valueLa2 to valueLz2 are 0x09 to
     * 0x22, and valueA2 to valueR2 are 0x23 to 0x34. A new group that kept this run going would
     * take 0x35.
     */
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
     * codeJ and codeK have six hex digits and share the prefix 0D06, while codeA to codeI have
     * four. Read at a fixed width of four digits, both come out as 0D06.
     */
    public static String codeJ = "0D0601";
    public static String codeJ0 = "0e19";
    public static String codeJ1 = "2307";
    public static int valueJ2 = 0x2C;

    public static String codeK = "0D0602";
    public static String codeK0 = "0e1a";
    public static String codeK1 = "2308";
    public static int valueK2 = 0x2D;

    /**
     * codeL, codeM and codeN are "100101", "100201" and "100301". codeP, codeQ and codeR are
     * exactly their four-digit prefixes, so "100101".startsWith(codeP) is true, and a prefix test
     * for codeP also matches codeL.
     */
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

    /**
     * From group R onward the X1 member is an int (valueR1 = 0x0) rather than a string. R is the
     * only group among A to R that holds two ints, and its valueR2 = 0x34 ends the run that
     * valueA2 starts.
     */
    public static String codeR = "1003";
    public static String codeR0 = "0e23";
    public static int valueR1 = 0x0;
    public static int valueR2 = 0x34;

    /**
     * Groups S to Z, then La to Ld, carry a second run. valueS2 to valueZ2 are 0x00 to 0x07, and
     * valueLa3 to valueLd3 continue it as 0x08 to 0x0B. In each of these groups the second int is
     * one less than the first, for example valueS1 = 0x01 and valueS2 = 0x0, or valueLd2 = 0x0C
     * and valueLd3 = 0x0B.
     */
    public static String codeS = "1004";
    public static String codeS0 = "0e0e";
    public static int valueS1 = 0x01;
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
     * codeLa, codeLb and codeLc are written as eight space-separated hex bytes, unlike every other
     * code here. Turning them into bytes means splitting on the spaces or removing them first.
     * Their companions codeLa0 to codeLc0 are in the usual four-digit form.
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
    /**
     * valueLe3, valueLf3 and valueLg3 leave the second run: they are 0x10, 0x20 and 0xAA, not 0x0C
     * to 0x0E. So an X3 int can't be worked out from the group's position and has to be read from
     * its field.
     */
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
     * In groups Lh to Lk the fourth member is a string (codeLh3 to codeLk3), not an int. Some of
     * these collide with earlier codes when case is ignored: codeLi3 "0C21" and codeLk "0c21"
     * differ only in case, as do codeLj3 "0C02" and codeLe "0c02". With equals they stay distinct,
     * but with equalsIgnoreCase each pair matches.
     */
    public static String codeLh3 = "0C20";

    public static String codeLi = "0c06";
    public static String codeLi0 = "0506";
    public static String codeLi1 = "0119";
    public static int valueLi2 = 0x11;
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

    /**
     * From Ll to Lz each group again has three strings and one int, the same layout as groups A to
     * Q. Here the int is the valueX2 field that carries the first run from 0x14 up to 0x22.
     */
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

    /**
     * The command codes PosDevice and EMVHandler send. The code does not show which of the values
     * above any of them uses, so each has its own four hex digits, none equal to a value above or
     * to a literal command PosDevice writes out (0600, 0c20, 2201, 4f4f, ...). The first byte names
     * the unit: 71 terminal, 72 buzzer/LED/display, 73 printer, 74 IC reader, 75 EMV parameters,
     * 76 magnetic stripe, 77 Mifare, 78 PIN pad and keys, 79 storage, 7a EMV kernel.
     */
    // Terminal and system commands
    public static String CMD_READ_DEVICE_ID = "7101";
    /**
     * Within each unit block the low byte counts up in hex from 01 with no gap and is written in
     * lower case, so 7109 is followed by 710a. The terminal block ends at 711e, so a command added
     * to it would take 711f.
     */
    public static String CMD_DEVICE_MODEL = "7102";
    public static String CMD_FIRMWARE_VERSION = "7103";
    public static String CMD_FIRMWARE_INFO = "7104";
    public static String CMD_HARDWARE_VERSION = "7105";
    public static String CMD_DEVICE_INFO = "7106";
    public static String CMD_READ_TERMINAL_ID = "7107";
    public static String CMD_TERMINAL_INFO = "7108";
    public static String CMD_TERMINAL_STATUS = "7109";
    public static String CMD_TERMINAL_STATE = "710a";
    public static String CMD_TERMINAL_READY = "710b";
    public static String CMD_SDK_READY = "710c";
    public static String CMD_READ_STATUS = "710d";
    public static String CMD_READ_STATUS_FLAG = "710e";
    public static String CMD_READ_COUNTER = "710f";
    public static String CMD_ONLINE_STATUS = "7110";
    public static String CMD_RESET = "7111";
    public static String CMD_AUTO_POWER_OFF = "7112";
    public static String CMD_SWITCH_STATE = "7113";
    public static String CMD_MODE_CODE = "7114";
    public static String CMD_READ_OPERATOR_ID = "7115";
    public static String CMD_READ_USER_DATA = "7116";
    public static String CMD_SET_TERMINAL_NAME = "7117";
    public static String CMD_DEVICE_PARAM = "7118";
    public static String CMD_WRITE_PARAM = "7119";
    public static String CMD_WRITE_SETTING = "711a";
    public static String CMD_FEATURE_ENABLED = "711b";
    public static String CMD_SET_EX_VALUE = "711c";
    public static String CMD_SECURITY_STATUS = "711d";
    public static String CMD_SECURITY_STATE = "711e";

    // Buzzer, LEDs, display and sound
    public static String CMD_SET_BEEP = "7201";
    /**
     * The buzzer and display block runs without a gap from 7201 to 7206.
     */
    public static String CMD_LED = "7202";
    public static String CMD_SHOW_TEXT = "7203";
    public static String CMD_SET_LCD_TEXT = "7204";
    public static String CMD_SET_VOLUME = "7205";
    public static String CMD_READ_VOLUME = "7206";

    // Printer
    public static String CMD_PRINT_AUTH = "7301";
    public static String CMD_PRINTER_IDLE = "7302";
    public static String CMD_PRINTER_STATE = "7303";
    public static String CMD_PRINT_GRAY = "7304";
    public static String CMD_PRINT_TYPE = "7305";
    public static String CMD_FONT_SIZE = "7306";

    // IC card reader
    public static String CMD_POWER_ON_CARD = "7401";
    /**
     * The IC reader block runs from 7401 to 7413 with no gap; after 740f the count carries into
     * the third digit as 7410.
     */
    public static String CMD_APDU = "7402";
    public static String CMD_APDU_STRING = "7403";
    public static String CMD_CARD_SLOT_APDU = "7404";
    public static String CMD_CARD_PRESENT = "7405";
    public static String CMD_SLOT_STATE = "7406";
    public static String CMD_CARD_MODE = "7407";
    public static String CMD_READ_CARD_NUMBER = "7408";
    public static String CMD_READ_CARD_SERIAL = "7409";
    public static String CMD_READ_CARD_TYPE = "740a";
    public static String CMD_READ_CARD_DATA = "740b";
    public static String CMD_READ_BALANCE = "740c";
    public static String CMD_READ_BLOCK = "740d";
    public static String CMD_READ_PAN = "740e";
    public static String CMD_READ_EMV_DATA = "740f";
    public static String CMD_READER_STATUS = "7410";
    public static String CMD_READER_PARAM = "7411";
    public static String CMD_READER_MODE_FIVE = "7412";
    public static String CMD_READER_MODE_SIX = "7413";

    // EMV parameters kept in the terminal
    public static String CMD_SELECT_AID = "7501";
    public static String CMD_AID_DATA = "7502";
    public static String CMD_CREATE_AID = "7503";
    public static String CMD_EMV_PARAM = "7504";
    public static String CMD_EMV_CONFIG = "7505";
    public static String CMD_EMV_LIMIT = "7506";
    public static String CMD_TERMINAL_PARAMS = "7507";
    public static String CMD_TERMINAL_DATA = "7508";
    public static String CMD_CARD_AUTH = "7509";

    // Magnetic stripe reader
    public static String CMD_READ_TRACK = "7601";
    public static String CMD_SWIPE_READY = "7602";

    // Mifare (M1) cards
    public static String CMD_M1_ACTIVATE = "7701";
    public static String CMD_M1_SELECT_SECTOR = "7702";
    public static String CMD_M1_AUTH = "7703";
    public static String CMD_M1_AUTH_UID = "7704";
    public static String CMD_M1_PASSWORD = "7705";
    public static String CMD_M1_READ_BLOCK = "7706";
    public static String CMD_M1_WRITE_BLOCK = "7707";
    public static String CMD_M1_VALUE = "7708";
    public static String CMD_M1_WRITE_VALUE = "7709";
    public static String CMD_M1_UPDATE_VALUE = "770a";
    /**
     * CMD_WRITE_BLOCK and CMD_WRITE_BLOCK_VALUE belong to the Mifare unit by value (770b, 770c)
     * even though their names lack the M1_ prefix.
     */
    public static String CMD_WRITE_BLOCK = "770b";
    public static String CMD_WRITE_BLOCK_VALUE = "770c";
    public static String CMD_COMPOSITE = "770d";

    // PIN pad, keys and MAC
    public static String CMD_PINPAD_READY = "7801";
    public static String CMD_PIN_INPUT = "7802";
    public static String CMD_PIN_WITH_PAN = "7803";
    public static String CMD_PIN_REQUEST = "7804";
    public static String CMD_PIN_RESULT = "7805";
    public static String CMD_PIN_BLOCK = "7806";
    public static String CMD_SET_PIN = "7807";
    public static String CMD_LOAD_KEY = "7808";
    public static String CMD_SET_MASTER_KEY = "7809";
    public static String CMD_TRANS_KEY = "780a";
    public static String CMD_DEVICE_KEY = "780b";
    public static String CMD_REMOVE_KEY = "780c";
    public static String CMD_KEY_INDEX = "780d";
    public static String CMD_SET_KEY_INDEX = "780e";
    public static String CMD_SET_KEY_PASSWORD = "780f";
    public static String CMD_KEY_INFO = "7810";
    public static String CMD_KEY_STATUS = "7811";
    public static String CMD_KEY_LOADED = "7812";
    public static String CMD_KEY_CHECK = "7813";
    public static String CMD_KEY_CHECK_REQUEST = "7814";
    public static String CMD_KEY_PAIR = "7815";
    public static String CMD_KEY_PARAMS = "7816";
    public static String CMD_KEY_VALUE = "7817";
    public static String CMD_KEY_SCHEME = "7818";
    public static String CMD_KEY_OPERATION = "7819";
    public static String CMD_READ_KEY_DATA = "781a";
    /**
     * The PIN pad block is the longest, running without a gap from 7801 to 7823, so the next free
     * value is 7824.
     */
    public static String CMD_KBCV = "781b";
    public static String CMD_MAC = "781c";
    public static String CMD_SEND_MAC = "781d";
    public static String CMD_ENCRYPT_DATA = "781e";
    public static String CMD_DECRYPT_DATA = "781f";
    public static String CMD_ENCRYPT_MODE = "7820";
    public static String CMD_HASHED_DATA = "7821";
    public static String CMD_WRITE_DUKPT = "7822";
    public static String CMD_DUKPT_READY = "7823";

    // Files, records and labels
    public static String CMD_READ_FILE = "7901";
    public static String CMD_WRITE_FILE = "7902";
    public static String CMD_WRITE_FILE_RECORD = "7903";
    public static String CMD_READ_RECORD = "7904";
    public static String CMD_READ_RECORD_BLOCK = "7905";
    public static String CMD_WRITE_RECORD = "7906";
    public static String CMD_WRITE_RECORD_BLOCK = "7907";
    public static String CMD_CLEAR_RECORDS = "7908";
    public static String CMD_WRITE_LABEL = "7909";
    public static String CMD_WRITE_LABEL_INDEX = "790a";
    public static String CMD_WRITE_LABEL_CHECKED = "790b";
    public static String CMD_WRITE_LABEL_CHECKED_INDEX = "790c";
    public static String CMD_WRITE_ASCII = "790d";
    public static String CMD_WRITE_ASCII_BLOCK = "790e";
    /**
     * CMD_SEND_DATA ends the storage block at 790f. The next value in unit 79 would be 7910,
     * carrying into the third digit as 7410 does in the reader block.
     */
    public static String CMD_SEND_DATA = "790f";

    // EMV kernel handshake: the kernel's challenge follows, the terminal answers it.
    public static String SHAKE_HAND = "7a01";
}
