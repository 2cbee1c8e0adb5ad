/*
 * Stand-in for the POS terminal (a Z90-type device with printer, IC/contactless/magnetic readers,
 * PIN pad, LCD, LEDs and buzzer) that the terminal SDK (app.device.PosDevice, EMVHandler) drives
 * through a DeviceManager. The real transport (USB/serial to the terminal's firmware) is not here:
 * this DeviceManager answers each hex command itself, synchronously, the way PosDevice reads the
 * replies: a status byte first (00 success, 01 refused or failed, 02 unknown command, 03 timed
 * out), then the data. It is connected from the start.
 *
 * - Data sent while the channel is ready (setReady(true)) is print data (ESC/POS): it is kept and
 *   can be read back with printedHex() and printedText(). Commands on the "type_80" port go to the
 *   printer's control side (ESC a, ESC e paper check, ESC x/y on/off, ESC c print mode, ESC w
 *   magnetic write) and are kept in order in printerCommands(); they answer ESC 0 (1b30).
 * - The card in the readers is a SimCard (EMV, track data) plus a Mifare 1K card (default keys
 *   ffffffffffff, block 6 holding "FM LOTTERY 2025!"). removeCard() takes both away: power-on and
 *   APDUs then answer the "no card" payload ff3f000000000000 (CommandCodes.codeLa).
 * - Keys: 2201 loads a master key, 2202 a work key encrypted under it with its check value; MAC,
 *   the 220d/220e block encryption and PIN blocks use work key 1, the 2211 MAC the work key it
 *   names. keyInPin() is what the cardholder will type next.
 * - It holds no device authentication key: 4f4f and 0c21 are always refused.
 * - refuse(prefix) makes it refuse every command starting with that hex (a fault to test with).
 */
package stubs.terminal;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.device.CommandCodes;
import app.device.DeviceManager;

public class SimTerminal extends DeviceManager {
    public static final String OK = "00";
    public static final String FAILED = "01";
    public static final String UNSUPPORTED = "02";
    public static final String TIMEOUT = "03";
    private static final String ESC_OK = "1b30";
    private static final String ESC_ERROR = "1b31";
    private static final Charset GBK = Charset.forName("GBK");

    public final String serial = "Z90A24060001";
    public final String model = "Z90";
    public final String firmware = "V2.6.3";
    public int battery = 85;

    private final SimCard card = new SimCard();
    private boolean cardPresent = true;
    private String track1 = SimCard.TRACK1;
    private String track2 = SimCard.TRACK2.replace('d', '=');
    private String track3 = "";

    private final byte[][] m1 = new byte[64][16];
    private final String m1Uid = "a1b2c3d4";
    private int m1Sector = -1;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final List<String> printerCommands = new ArrayList<String>();
    private boolean paper = true;
    private boolean printerOn = true;

    private final String[] lcd = new String[16];
    private int leds;
    private int beeps;
    private long clockOffset;
    private int counter;

    private final Map<Integer, byte[]> masterKeys = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> workKeys = new HashMap<Integer, byte[]>();
    private String nextPin;

    private final Set<String> refused = new LinkedHashSet<String>();
    private final SecureRandom random = new SecureRandom();

    public SimTerminal(Context context) {
        super(context);
        connected = true;
        for (int sector = 0; sector < 16; sector++) {
            m1[sector * 4 + 3] = SimCard.hex("ffffffffffff" + "ff078069" + "ffffffffffff");
        }
        byte[] uid = SimCard.hex(m1Uid);
        int bcc = uid[0] ^ uid[1] ^ uid[2] ^ uid[3];
        m1[0] = SimCard.hex(m1Uid + String.format("%02x", bcc & 0xff) + "0804006263646566676869");
        m1[6] = "FM LOTTERY 2025!".getBytes(GBK);
    }

    @Override
    public void send(String command) {
        updateResponse(answer(command, null, isReady()));
    }

    @Override
    public void sendWithParam(String command, String value) {
        updateResponse(answer(command, value, isReady()));
    }

    // ---- what tests look at and change ----

    public synchronized String printedHex() {
        return SimCard.hex(printed.toByteArray());
    }

    /** The print data as text: ESC/POS commands dropped, GBK text, raster images as [image WxH]. */
    public synchronized String printedText() {
        byte[] b = printed.toByteArray();
        StringBuilder text = new StringBuilder();
        ByteArrayOutputStream run = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            int x = b[i] & 0xff;
            if (x == 0x1b || x == 0x1d) {
                text.append(new String(run.toByteArray(), GBK));
                run.reset();
                if (x == 0x1d && i + 7 < b.length && b[i + 1] == 0x76 && b[i + 2] == 0x30) {
                    int widthBytes = (b[i + 4] & 0xff) + (b[i + 5] & 0xff) * 256;
                    int height = (b[i + 6] & 0xff) + (b[i + 7] & 0xff) * 256;
                    text.append("[image ").append(widthBytes * 8).append('x').append(height).append(']');
                    i += 8 + widthBytes * height;
                } else {
                    i += 3; // ESC/GS, command, one parameter byte
                }
            } else {
                run.write(x);
                i++;
            }
        }
        text.append(new String(run.toByteArray(), GBK));
        return text.toString();
    }

    public synchronized List<String> printerCommands() {
        return new ArrayList<String>(printerCommands);
    }

    public synchronized void setPaper(boolean paper) {
        this.paper = paper;
    }

    public synchronized String lcdLine(int line) {
        return lcd[line];
    }

    /** Lit LEDs, one bit each: 1 red, 2 green, 4 yellow, 8 blue. */
    public synchronized int leds() {
        return leds;
    }

    public synchronized int beeps() {
        return beeps;
    }

    public synchronized void removeCard() {
        cardPresent = false;
    }

    public synchronized void setDirectoryData(String hex) {
        card.directoryData = hex;
    }

    public synchronized void keyInPin(String pin) {
        nextPin = pin;
    }

    public synchronized void refuse(String commandPrefix) {
        refused.add(commandPrefix.toLowerCase(Locale.ROOT));
    }

    // ---- the terminal ----

    /** One command (hex) on the main port, or on the printer port when port is "type_80". */
    public synchronized String answer(String command, String port, boolean printing) {
        String c = command == null ? "" : command.replace(" ", "").toLowerCase(Locale.ROOT);
        if ("type_80".equals(port)) {
            return printerPort(c);
        }
        if (printing) {
            if (!paper || !printerOn) {
                return FAILED;
            }
            printed.write(SimCard.hex(c), 0, c.length() / 2);
            return OK;
        }
        for (String prefix : refused) {
            if (c.startsWith(prefix)) {
                return FAILED;
            }
        }
        if (c.length() < 4) {
            return UNSUPPORTED;
        }
        try {
            return command(c.substring(0, 4), c.substring(4));
        } catch (RuntimeException malformed) {
            return FAILED;
        }
    }

    private static boolean is(String op, String code) {
        return op.equalsIgnoreCase(code);
    }

    private String command(String op, String arg) {
        // identity, power and clock
        if (is(op, CommandCodes.CMD_READ_DEVICE_ID)) {
            return OK + SimCard.ascii(serial);
        } else if (is(op, CommandCodes.CMD_DEVICE_MODEL)) {
            return OK + SimCard.ascii(model);
        } else if (is(op, CommandCodes.CMD_FIRMWARE_VERSION) || is(op, CommandCodes.CMD_FIRMWARE_INFO)) {
            return OK + SimCard.ascii(firmware);
        } else if (op.equals("0162")) {
            return OK + String.format("%02x", battery);
        } else if (op.equals("0163")) {
            return OK + "00";
        } else if (op.equals("0600")) {
            return OK + clock().format(new Date(System.currentTimeMillis() + clockOffset));
        } else if (op.equals("0601")) {
            return setClock(arg);
        } else if (is(op, CommandCodes.CMD_READ_COUNTER)) {
            counter++;
            return OK + String.format("%02x%02x%02x%02x", counter & 0xff, (counter >> 8) & 0xff,
                    (counter >> 16) & 0xff, counter >>> 24) + "0001";
        }
        // buzzer, LEDs, display
        if (is(op, CommandCodes.CMD_SET_BEEP)) {
            int times = Integer.parseInt(arg, 16);
            if (arg.length() != 2 || times < 1 || times > 9) {
                return FAILED;
            }
            beeps += times;
            return OK;
        } else if (is(op, CommandCodes.CMD_LED)) {
            if (arg.equals("01")) {
                leds = 0;
                return OK;
            }
            int mask = Integer.parseInt(arg.substring(2), 16);
            if (!arg.startsWith("00") || arg.length() != 4 || mask > 0x0f) {
                return FAILED;
            }
            leds = mask;
            return OK;
        } else if (is(op, CommandCodes.CMD_SHOW_TEXT)) {
            int line = Integer.parseInt(arg.substring(0, 2), 16);
            if (line > 15) {
                return FAILED;
            }
            lcd[line] = new String(SimCard.hex(arg.substring(4)), GBK);
            return OK;
        }
        // printer
        if (is(op, CommandCodes.CMD_PRINT_AUTH) || is(op, CommandCodes.CMD_PRINTER_IDLE)) {
            return OK;
        } else if (is(op, CommandCodes.CMD_PRINTER_STATE)) {
            return OK + (paper ? "00" : "01");
        }
        // security
        if (op.equals("4f4f") || op.equals("0c21")) {
            return FAILED; // no device authentication key in this terminal
        } else if (op.equals("0c20")) {
            return OK + SimCard.hex(randomBytes(8));
        } else if (is(op, CommandCodes.SHAKE_HAND)) {
            // The kernel's handshake: the terminal answers with the kernel's challenge.
            return arg.matches("([0-9a-f]{2})+") ? OK + arg : FAILED;
        }
        // IC card and magnetic stripe
        if (is(op, CommandCodes.CMD_POWER_ON_CARD)) {
            return OK + (cardPresent ? card.powerOn() : noCard());
        } else if (is(op, CommandCodes.CMD_APDU) || is(op, CommandCodes.CMD_CARD_SLOT_APDU)) {
            return apdu(arg);
        } else if (is(op, CommandCodes.CMD_APDU_STRING)) {
            int length = Integer.parseInt(arg.substring(2, 4), 16) * 255 + Integer.parseInt(arg.substring(4, 6), 16);
            String capdu = arg.substring(6, 6 + 2 * length);
            if (!cardPresent) {
                return OK + noCard();
            }
            String r = card.process(capdu);
            return OK + String.format("%04x", r.length() / 2) + r + "00" + "00";
        } else if (is(op, CommandCodes.CMD_READ_BALANCE)) {
            if (!cardPresent) {
                return FAILED;
            }
            String r = card.process("80ca9f7900");
            return r.endsWith("9000") ? OK + r.substring(6, r.length() - 4) : FAILED;
        } else if (is(op, CommandCodes.CMD_READ_TRACK)) {
            if (!cardPresent) {
                return FAILED;
            }
            return OK + "1b73" + "1b01" + SimCard.ascii(track1) + "1b02" + SimCard.ascii(track2)
                    + "1b03" + SimCard.ascii(track3) + "3f1c";
        } else if (is(op, CommandCodes.CMD_SWIPE_READY)) {
            return cardPresent ? OK : FAILED;
        }
        // Mifare
        if (is(op, CommandCodes.CMD_M1_ACTIVATE)) {
            if (!cardPresent || !arg.matches("0[abc]")) {
                return FAILED;
            }
            m1Sector = -1;
            return OK + m1Uid + "08";
        } else if (is(op, CommandCodes.CMD_M1_SELECT_SECTOR)) {
            return m1Authenticate(arg.substring(2, 4), "41", arg.substring(4));
        } else if (is(op, CommandCodes.CMD_M1_AUTH)) {
            return m1Authenticate(arg.substring(0, 2), arg.substring(2, 4), arg.substring(4));
        } else if (is(op, CommandCodes.CMD_M1_AUTH_UID)) {
            if (!arg.substring(16).equals(m1Uid)) {
                return FAILED;
            }
            return m1Authenticate(arg.substring(0, 2), arg.substring(2, 4), arg.substring(4, 16));
        } else if (is(op, CommandCodes.CMD_M1_READ_BLOCK)) {
            int block = Integer.parseInt(arg, 16);
            if (!cardPresent || block > 63 || block / 4 != m1Sector) {
                return FAILED;
            }
            return OK + SimCard.hex(m1[block]);
        } else if (is(op, CommandCodes.CMD_M1_WRITE_BLOCK)) {
            int block = Integer.parseInt(arg.substring(0, 2), 16);
            if (!cardPresent || block == 0 || block > 63 || block / 4 != m1Sector || arg.length() != 34) {
                return FAILED;
            }
            m1[block] = SimCard.hex(arg.substring(2));
            return OK;
        }
        // keys, MAC and PIN
        if (op.equals("2201")) {
            int index = Integer.parseInt(arg.substring(0, 2), 16);
            String key = arg.substring(2);
            if (key.length() != 16 && key.length() != 32) {
                return FAILED;
            }
            masterKeys.put(index, SimCard.hex(key));
            return OK;
        } else if (op.equals("2202")) {
            byte[] master = masterKeys.get(Integer.parseInt(arg.substring(0, 2), 16));
            int workIndex = Integer.parseInt(arg.substring(2, 4), 16);
            String keyAndCheck = arg.substring(4);
            if (master == null || (keyAndCheck.length() != 24 && keyAndCheck.length() != 40)) {
                return FAILED;
            }
            String encrypted = keyAndCheck.substring(0, keyAndCheck.length() - 8);
            byte[] work = des(master, SimCard.hex(encrypted), Cipher.DECRYPT_MODE);
            String check = SimCard.hex(des(work, new byte[8], Cipher.ENCRYPT_MODE)).substring(0, 8);
            if (!check.equals(keyAndCheck.substring(keyAndCheck.length() - 8))) {
                return FAILED;
            }
            workKeys.put(workIndex, work);
            return OK;
        } else if (is(op, CommandCodes.CMD_MAC)) {
            byte[] key = workKeys.get(1);
            if (key == null || arg.length() != 16) {
                return FAILED;
            }
            return OK + SimCard.hex(des(key, SimCard.hex(arg), Cipher.ENCRYPT_MODE));
        } else if (op.equals("220d") || op.equals("220e")) {
            byte[] key = workKeys.get(1);
            byte[] data = SimCard.hex(arg.substring(4));
            if (key == null || data.length == 0 || data.length % 8 != 0) {
                return FAILED;
            }
            return OK + SimCard.hex(des(key, data, op.equals("220d") ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE));
        } else if (op.equals("2211")) {
            byte[] key = workKeys.get(Integer.parseInt(arg.substring(0, 2), 16));
            int length = Integer.parseInt(arg.substring(4, 8), 16);
            byte[] data = SimCard.hex(arg.substring(8));
            if (key == null || data.length != length) {
                return FAILED;
            }
            return OK + SimCard.hex(cbcMac(key, data));
        } else if (is(op, CommandCodes.CMD_PIN_INPUT)) {
            return pinEntry(arg);
        }
        return UNSUPPORTED;
    }

    private static String noCard() {
        return CommandCodes.codeLa.replace(" ", "");
    }

    /** CMD_APDU layout: slot, CLA INS P1 P2, Lc (2 bytes), body, Le (2 bytes). */
    private String apdu(String arg) {
        String header = arg.substring(2, 10);
        int lc = Integer.parseInt(arg.substring(10, 14), 16);
        String body = arg.substring(14, 14 + 2 * lc);
        int le = Integer.parseInt(arg.substring(14 + 2 * lc, 18 + 2 * lc), 16);
        if (!cardPresent) {
            return OK + noCard();
        }
        String capdu = header + (lc > 0 ? String.format("%02x", lc) + body : "") + String.format("%02x", le & 0xff);
        String r = card.process(capdu);
        return OK + String.format("%04x", r.length() / 2) + r;
    }

    private String m1Authenticate(String blockHex, String keyType, String key) {
        int block = Integer.parseInt(blockHex, 16);
        if (!cardPresent || block > 63 || key.length() != 12) {
            return FAILED;
        }
        String trailer = SimCard.hex(m1[block / 4 * 4 + 3]);
        String expected = keyType.equals("42") ? trailer.substring(20) : trailer.substring(0, 12);
        if (!expected.equalsIgnoreCase(key)) {
            m1Sector = -1;
            return FAILED;
        }
        m1Sector = block / 4;
        return OK;
    }

    /** Key index, timeout, format 00 (ISO 9564 format 0), minimum length, PAN length, PAN digits (ASCII). */
    private String pinEntry(String arg) {
        byte[] key = workKeys.get(Integer.parseInt(arg.substring(0, 2), 16));
        int panLength = Integer.parseInt(arg.substring(8, 10), 16);
        String pan = new String(SimCard.hex(arg.substring(10, 10 + 2 * panLength)), GBK);
        if (key == null) {
            return FAILED;
        }
        if (nextPin == null) {
            return TIMEOUT;
        }
        String pinField = String.format("%02d", nextPin.length()) + nextPin + "ffffffffffffff";
        pinField = pinField.substring(0, 16);
        String panField = "0000" + (pan + "000000000000").substring(0, 12);
        byte[] block = SimCard.hex(pinField);
        byte[] panBytes = SimCard.hex(panField);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBytes[i];
        }
        nextPin = null;
        return OK + SimCard.hex(des(key, block, Cipher.ENCRYPT_MODE));
    }

    private String printerPort(String c) {
        printerCommands.add(c);
        if (c.equals("1b65")) {
            return paper ? "1b79" : "1b6e";
        } else if (c.equals("1b78")) {
            printerOn = true;
        } else if (c.equals("1b79")) {
            printerOn = false;
        } else if (c.startsWith("1b77")) {
            String[] parts = splitTracks(c.substring(4));
            if (parts == null) {
                return ESC_ERROR;
            }
            track1 = parts[0];
            track2 = parts[1];
            track3 = parts[2];
        } else if (!c.startsWith("1b")) {
            return ESC_ERROR;
        }
        return ESC_OK;
    }

    /** 1b73 1b01 track1 1b02 track2 1b03 track3 3f1c, the tracks in ASCII hex. */
    private static String[] splitTracks(String data) {
        int t1 = data.indexOf("1b01"), t2 = data.indexOf("1b02"), t3 = data.indexOf("1b03"), end = data.lastIndexOf("3f1c");
        if (!data.startsWith("1b73") || t1 < 0 || t2 < t1 || t3 < t2 || end < t3) {
            return null;
        }
        return new String[] {
                new String(SimCard.hex(data.substring(t1 + 4, t2)), GBK),
                new String(SimCard.hex(data.substring(t2 + 4, t3)), GBK),
                new String(SimCard.hex(data.substring(t3 + 4, end)), GBK) };
    }

    private String setClock(String time) {
        try {
            SimpleDateFormat format = clock();
            Date date = format.parse(time);
            if (time.length() != 12 || !format.format(date).equals(time)) {
                return FAILED;
            }
            clockOffset = date.getTime() - System.currentTimeMillis();
            return OK;
        } catch (ParseException e) {
            return FAILED;
        }
    }

    private static SimpleDateFormat clock() {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT);
        format.setLenient(false);
        return format;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /** DES for an 8-byte key, two-key triple DES for 16 bytes; ECB, whole blocks. */
    static byte[] des(byte[] key, byte[] data, int mode) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = Arrays.copyOf(key, 24);
                System.arraycopy(key, 0, k, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** ANSI X9.9 CBC-MAC: zero IV, zero padding to whole blocks, the last block. */
    static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] padded = Arrays.copyOf(data, Math.max(8, (data.length + 7) / 8 * 8));
        byte[] chain = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                chain[j] ^= padded[i + j];
            }
            chain = des(key, chain, Cipher.ENCRYPT_MODE);
        }
        return chain;
    }
}
