/*
 * Drives a connected payment terminal through a DeviceManager channel. Each operation, such as
 * card reading, M1 sector and block access, key loading, PIN and MAC requests, EMV setup, printing
 * or display, is turned into a hex command string and sent with channel.requestData or transmit.
 * Success is usually judged from a leading "00" in the reply, or from zero bytes at positions 0
 * and 2. Card work runs through shared helpers: readCardNumberByIndex powers a slot, sendApdu
 * wraps a frame built by buildApduHex, and stripStatusPrefix drops the status byte. M1 block calls
 * depend on sectorIndex, which selectM1Sector sets, and resetAndReadStatus fills the record fields
 * that the getters serve only while parsed is true. Printing calls bracket their sends with
 * channel.setReady(true) and setReady(false), and some must first pass checkAttemptAllowed.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import app.device.emv.CardEvent;
import app.device.emv.EmvAidParams;
import app.device.emv.EmvFlags;
import app.types.CipherMode;
import app.types.KeyScheme;
import app.device.util.CryptoUtil;
import app.device.util.HexUtil;
import app.device.util.NumberUtil;
import app.device.util.RandomUtil;

import app.reader.apdu.model.ApduParser;
import app.reader.apdu.model.ApduResult;

import com.symevan.mac.MacUtil;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Lint's SimpleDateFormat warning is silenced because readEmvCardData formats the transaction date
 * and time with the default locale.
 */
@SuppressLint("SimpleDateFormat")
public class PosDevice {
	/**
	 * Shared object created by getInstance and cleared by releaseInstance; creating an object with
	 * new does not touch it.
	 */
	public static PosDevice instance;
	public static String settingsName = "Settings";
	/**
	 * Slot used by the default-slot helpers such as readCardNumber, readCardStatus,
	 * readCardBalance, sendApduDefault and sendApduStringDefault; as a static int it is 0 until
	 * assigned.
	 */
	public static int defaultSlot;
	public static int mode = 1;
	/**
	 * Slot used by the contactless and EMV paths: checkEmvSupport, readEmvCardData,
	 * readCashRecord, readTransitCardInfo and readContactlessCardNumber. sendCardSlotApdu
	 * hard-codes the same value 5 instead of reading this field.
	 */
	public static int cardSlot = 5;
	/**
	 * The only three card type codes that authenticateM1 and authenticateM1WithUid accept; any
	 * other string throws IllegalArgumentException before anything is sent.
	 */
	public static String cardTypeA = "0A";
	public static String cardTypeB = "0B";
	public static String cardTypeC = "0C";
	/**
	 * The only two key type codes that the M1 authentication methods accept.
	 */
	public static String keyTypeA = "41";
	public static String keyTypeB = "42";
	public static String statusCode30 = "30";
	public static String statusCode31 = "31";
	public static String statusCode32 = "32";
	public static String statusCode33 = "33";
	public static String statusCode34 = "34";
	public static String statusCode35 = "35";
	public static String statusCode36 = "36";
	public static String statusOk = "00";
	/**
	 * Of these codes, setReaderMode compares against cmdTypeFive and cmdTypeSix, and
	 * loadKeyWithCheck compares against sigTypeOne and cmdTypeEight.
	 */
	public static String cmdTypeOne = "01";
	public static String cmdTypeThree = "03";
	public static String sigTypeOne = "01";
	public static String cmdTypeEight = "08";
	public static String cmdTypeTwo = "02";
	public static String cmdTypeSeven = "07";
	public static String cmdTypeThreeAlt = "03";
	public static String cmdTypeFive = "05";
	public static String cmdTypeSix = "06";

	public static String plainStateKey = "Mpos_Plain_state";
	public static String bposStateKey = "Mpos_BPos_state";
	public static String dukptStateKey = "Mpos_dukpt_state";
	public static String unionPayStateKey = "Mpos_UnionPay_state";

	/**
	 * Tokens that setAlign, setTextSize and setFont compare with equals; a string that matches
	 * none of them sends no printer command.
	 */
	public static String printAlignLeft = "Mpos_print_align_left";
	public static String printAlignCenter = "Mpos_print_align_center";
	public static String printAlignRight = "Mpos_print_align_right";
	public static String printTextNormal = "Mpos_print_text_normal";
	public static String printTextDoubleHeight = "Mpos_print_text_double_height";
	public static String printTextDoubleWidth = "Mpos_print_text_double_width";
	public static String printTextDoubleSize = "Mpos_print_text_double_size";
	public static String printFontDefault = "Mpos_print_font_default";
	public static String printFontNew = "Mpos_print_font_new";
	public static String printFontLatin = "Mpos_print_font_latin";

	/**
	 * parseCashRecord uses the first of its two labels when byte 9 of a record equals either
	 * value, and the second label otherwise.
	 */
	public static final byte consumeTypeA = 6;//消费类型
	public static final byte consumeTypeB = 9;

	/**
	 * Filled by parseTlvFields with hex substrings of the status reply; the getters return them
	 * only while parsed is true.
	 */
	public String cardData;
	public String amountData;
	public String balanceData;
	public String extraData;
	public String trailerData;
	public SharedPreferences preferences;
	public boolean printing;
	public boolean hasExtension;

	/**
	 * Field lengths in bytes, set by parseHeader; parseTlvFields doubles them to get hex character
	 * offsets.
	 */
	public int headerLength; //固定头部的长度
	public int versionLength; //版本字段
	public int dateLength; //日期字段
	public int cardLength; //卡号字段
	public int amountLength; //金额字段
	public int balanceLength; //余额字段
	public int extraLength; //扩展字段
	public int trailerLength; //最后一段的长度
	public int paddingLength; //填充长度
	/**
	 * Raw two-digit hex length bytes read from the reply. The length getters parse these, while
	 * balanceLength, extraLength and trailerLength hold the same values rounded up to a multiple
	 * of 8.
	 */
	public String lengthField1; //余额字段的长度
	public String lengthField2; //扩展字段的长度
	public String lengthField3; //最后一段的长度
	public String headerData;
	public String versionData;
	public String dateData;

	/**
	 * Counts successful permission checks in checkAttemptAllowed; once it is non-zero, the check
	 * is skipped for as long as the channel stays disabled.
	 */
	public int retryCount = 0;
	/**
	 * Hex sector number set by selectM1Sector. Block methods turn it into an absolute block as
	 * sector × 4 + block, so sector "02" with block "01" gives block 9.
	 */
	public String sectorIndex = "00";
	public String pan = "";//磁道1原始数据
	public String track2 = "";//磁道2原始数据
	public String holderName = "";//持卡人姓名
	public String track3 = "";//磁道3原始数据
	public String idNumber = "";//证件号码
	public String cardType = "";//卡类型
	public String pinBlock = "";
	public int maxRetries = 5;
	/**
	 * resetAndReadStatus clears this flag and sets it again only when the reply carries the record
	 * marker; while it is false, the text getters return "" and the length getters return 0.
	 */
	public boolean parsed = false; //是否已经解析
	/**
	 * Data block that loadWorkKey encrypts with the work key; the first 8 hex digits of the result
	 * become the key check value.
	 */
	public String zeroKey = "00000000000000000000000000000000";
	/**
	 * Every command goes through this channel; most methods return null or false without sending
	 * when it is null or not connected.
	 */
	public DeviceManager channel;

	/**
	 * 构造方法
	 * @param channel 过渡层
	 */
	public PosDevice(DeviceManager channel) {
		this.channel = channel;
	}

	/**
	 * 构造方法
	 * @param channel 过渡层
	 */
	public PosDevice(DeviceManager channel, Context context){
		this.channel = channel;
	}

	/**
	 * 发送指令校验
	 * @return 结果
	 */
	private boolean isChannelReady() {
		// Gate called by most public methods before they send; a null channel counts as not ready
		// instead of throwing.
		if (channel == null || !channel.isConnected()) {
			return false;
		}
		return true;
	}

	/**
	 * 权限校验
	 * @return 结果
	 */
	private boolean checkAttemptAllowed() {
		// A permission request is sent only when the channel is enabled or no check has succeeded
		// yet. A reply starting with "00" bumps retryCount and disables the channel, so a later
		// call sees retryCount 1 with the channel disabled and returns true without sending. A
		// failed reply returns false and leaves both values unchanged.
		if (channel.isEnabled() || retryCount == 0) {
			String response = channel.requestData(CommandCodes.CMD_PRINT_AUTH);
			if (response != null && response.startsWith("00")) {
				retryCount ++;
				channel.setEnabled(false);
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取pos对象
	 * @param channel 设备
	 * @return 当前pos实例
	 */
	public static PosDevice getInstance(DeviceManager channel) {
		// Double-checked creation: once an instance exists, the channel passed on later calls is
		// ignored.
		if (instance == null) {
			synchronized (PosDevice.class) {
				if (instance == null)
					instance = new PosDevice(channel);
			}
		}
		return instance;
	}

	/**
	 * 获取设备管理器对象
	 * @return 设备管理器对象
	 */
	public static DeviceManager getChannel(PosDevice posDev) {
		return posDev.channel;
	}

	/**
	 * 解析设备信息
	 * @param responseData 返回的数据
	 * @param serialSize 序列号字节数
	 * @param bigEndian 序列号的读取方式
	 * @return 解析出的设备信息
	 */
	private HashMap<String, String> parseDeviceInfo(String responseData, int serialSize, boolean bigEndian) {
		HashMap<String, String> info = new HashMap<String, String>();
		// Replies shorter than 30 hex characters give null; otherwise the bytes are decoded at
		// fixed offsets.
		if(responseData != null && responseData.length() >= 30) {
			byte[] infoBytes = HexUtil.hexToBytes(responseData); //设备状态字节数组
			String serialNum = ""; //设备序列号
			String softwareVersion = ""; //软件版本号
			String checkDate = "";//年检日期
			// A serial size outside 1..10 reads the serial as 10 bytes of text from offset 10. A
			// size inside that range reads it as an unsigned integer of serialSize bytes.
			if (serialSize < 1 || serialSize > 10) {
				serialNum = NumberUtil.bytesToString(infoBytes, 10, 10);
			} else { // 序列号不足10字节时按整数读取
				long serialValue = serialSize;
				if (bigEndian) {
					// The big-endian read ends at byte 19. The mask keeps 4-byte values
					// unsigned, so 0xFFFFFFFF prints as 4294967295.
					serialValue = NumberUtil.readIntBigEndian(infoBytes, 20 - serialSize, serialSize) & 0xffffffffL;
					serialNum = String.format("%d", serialValue);
				} else {
					// The little-endian read ends at byte 19. A serial size of 4 reads bytes 16 to
					// 19, least significant first.
					serialValue = NumberUtil.readIntLittleEndian(infoBytes, 20 - serialSize, serialSize) & 0xffffffffL;
					serialNum = String.format("%d", serialValue);
				}
			}
			// Byte 9 is printed as a signed decimal, so 0x85 gives "-123"; a zero byte stores null
			// under "version".
			softwareVersion = (infoBytes[9] == 0 ?  null : String.valueOf(infoBytes[9]));   //软件版本号
			// Bytes 20 to 27 are printed as hex pairs, so digits stored one per nibble read back
			// as written: bytes 0x12, 0x34, 0x05, 0x06 give "1234.05.06" for the first half.
			checkDate = String.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X", infoBytes[20], infoBytes[21], infoBytes[22],
									  infoBytes[23], infoBytes[24], infoBytes[25], infoBytes[26], infoBytes[27]);
			info.put("serl", serialNum);
			info.put("version", softwareVersion);
			info.put("date", checkDate);
			return info;
		}
		return null;
	}

	/**
	 * 添加3组MasterCard的AID参数
	 * @param cardEvent
	 */
	private void loadMastercardAids(CardEvent cardEvent) {
		// Registers three AIDs that share every other parameter value; only the AID string differs
		// between the blocks, so a change to one limit must be repeated in all three here and in
		// loadVisaAids.
		EmvAidParams emvParams = new EmvAidParams();
		emvParams.setAppName("");
		emvParams.setAid("A0000000041010");
		emvParams.setSelectFlag(EmvFlags.PARTIAL_MATCH);// aid选择标识
		emvParams.setAppVersion((byte) 0x00);
		emvParams.setTransAttribute((byte) 0x00);
		emvParams.setAppSelIndicator((byte) 0x00);// 应用选择指示器
		emvParams.setAidLength((byte) 1);
		emvParams.setPinLimit(2000);
		emvParams.setOnlineMinLimit(0);
		emvParams.setOfflineLimit("0000000000");
		emvParams.setAppLimit("0000001000");
		emvParams.setThreshold("0000000000");
		emvParams.setFloatLimit("000000123456");
		emvParams.setDdol("039F3704");
		emvParams.setTdol("0F9F02065F2A029A039C0195059F3704");
		emvParams.setResponseParams("008C");
		cardEvent.addAid(emvParams);

		emvParams = new EmvAidParams();
		emvParams.setAppName("");
		emvParams.setAid("A0000000043060");
		emvParams.setSelectFlag(EmvFlags.PARTIAL_MATCH);// aid选择标识
		emvParams.setAppVersion((byte) 0x00);
		emvParams.setTransAttribute((byte) 0x00);
		emvParams.setAppSelIndicator((byte) 0x00);// 应用选择指示器
		emvParams.setAidLength((byte) 1);
		emvParams.setPinLimit(2000);
		emvParams.setOnlineMinLimit(0);
		emvParams.setOfflineLimit("0000000000");
		emvParams.setAppLimit("0000001000");
		emvParams.setThreshold("0000000000");
		emvParams.setFloatLimit("000000123456");
		emvParams.setDdol("039F3704");
		emvParams.setTdol("0F9F02065F2A029A039C0195059F3704");
		emvParams.setResponseParams("008C");
		cardEvent.addAid(emvParams);

		emvParams = new EmvAidParams();
		emvParams.setAppName("");
		emvParams.setAid("A0000000046000");
		emvParams.setSelectFlag(EmvFlags.PARTIAL_MATCH);// aid选择标识
		emvParams.setAppVersion((byte) 0x00);
		emvParams.setTransAttribute((byte) 0x00);
		emvParams.setAppSelIndicator((byte) 0x00);// 应用选择指示器
		emvParams.setAidLength((byte) 1);
		emvParams.setPinLimit(2000);
		emvParams.setOnlineMinLimit(0);
		emvParams.setOfflineLimit("0000000000");
		emvParams.setAppLimit("0000001000");
		emvParams.setThreshold("0000000000");
		emvParams.setFloatLimit("000000123456");
		emvParams.setDdol("039F3704");
		emvParams.setTdol("0F9F02065F2A029A039C0195059F3704");
		emvParams.setResponseParams("008C");
		cardEvent.addAid(emvParams);
	}

	/**
	 * Sums the lengths first so the result is allocated once, then copies each array in list
	 * order; an empty list gives an empty array.
	 */
	public static byte[] concatBytes(List<byte[]> data) {
		int length = 0;
		for (byte[] b : data) {
			length += b.length;
		}

		byte[] result = new byte[length];
		int curPos = 0;
		for (byte[] b : data) {
			System.arraycopy(b, 0, result, curPos, b.length);
			curPos += b.length;
		}
		return result;
	}

	/**
	 * 组装APDU指令
	 *
	 * @return 结果
	 */
	private String buildApduHex(int mode, int slot, ResponseBuffer apdu) {
		// Frame layout: the slot as one hex byte, the header bytes, a two-byte length of
		// getOffset(), the first getOffset() bytes of the buffer, then getLength() as two bytes.
		// For slot 0 and a 14-byte payload the frame begins with "00", then the header hex, then
		// "000e".
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(PosDevice.toHex2(slot));
		stringBuffer.append(HexUtil.bytesToHex(apdu.getData()));
		stringBuffer.append(encodeLength2(apdu.getOffset()));
		byte[] commandData = new byte[apdu.getOffset()];
		System.arraycopy(apdu.getBuffer(), 0, commandData, 0, apdu.getOffset());
		stringBuffer.append(HexUtil.bytesToHex(commandData));
		stringBuffer.append(encodeLength2(apdu.getLength()));

		return stringBuffer.toString();
	}

	/**
	 * 添加3组Visa的AID参数
	 * @param cardEvent
	 */
	private void loadVisaAids(CardEvent cardEvent) {
		// Uses the same parameter set as loadMastercardAids for three more AIDs; each block
		// creates a new EmvAidParams before adding it to the event.
		EmvAidParams emvParams = new EmvAidParams();
		emvParams.setAppName("");
		emvParams.setAid("A0000000031010");
		emvParams.setSelectFlag(EmvFlags.PARTIAL_MATCH);// aid选择标识
		emvParams.setAppVersion((byte) 0x00);
		emvParams.setTransAttribute((byte) 0x00);
		emvParams.setAppSelIndicator((byte) 0x00);// 应用选择指示器
		emvParams.setAidLength((byte) 1);
		emvParams.setPinLimit(2000);
		emvParams.setOnlineMinLimit(0);
		emvParams.setOfflineLimit("0000000000");
		emvParams.setAppLimit("0000001000");
		emvParams.setThreshold("0000000000");
		emvParams.setFloatLimit("000000123456");
		emvParams.setDdol("039F3704");
		emvParams.setTdol("0F9F02065F2A029A039C0195059F3704");
		emvParams.setResponseParams("008C");
		cardEvent.addAid(emvParams);

		emvParams = new EmvAidParams();
		emvParams.setAppName("");
		emvParams.setAid("A0000000032010");
		emvParams.setSelectFlag(EmvFlags.PARTIAL_MATCH);// aid选择标识
		emvParams.setAppVersion((byte) 0x00);
		emvParams.setTransAttribute((byte) 0x00);
		emvParams.setAppSelIndicator((byte) 0x00);// 应用选择指示器
		emvParams.setAidLength((byte) 1);
		emvParams.setPinLimit(2000);
		emvParams.setOnlineMinLimit(0);
		emvParams.setOfflineLimit("0000000000");
		emvParams.setAppLimit("0000001000");
		emvParams.setThreshold("0000000000");
		emvParams.setFloatLimit("000000123456");
		emvParams.setDdol("039F3704");
		emvParams.setTdol("0F9F02065F2A029A039C0195059F3704");
		emvParams.setResponseParams("008C");
		cardEvent.addAid(emvParams);

		emvParams = new EmvAidParams();
		emvParams.setAppName("");
		emvParams.setAid("A0000000038010");
		emvParams.setSelectFlag(EmvFlags.PARTIAL_MATCH);// aid选择标识
		emvParams.setAppVersion((byte) 0x00);
		emvParams.setTransAttribute((byte) 0x00);
		emvParams.setAppSelIndicator((byte) 0x00);// 应用选择指示器
		emvParams.setAidLength((byte) 1);
		emvParams.setPinLimit(2000);
		emvParams.setOnlineMinLimit(0);
		emvParams.setOfflineLimit("0000000000");
		emvParams.setAppLimit("0000001000");
		emvParams.setThreshold("0000000000");
		emvParams.setFloatLimit("000000123456");
		emvParams.setDdol("039F3704");
		emvParams.setTdol("0F9F02065F2A029A039C0195059F3704");
		emvParams.setResponseParams("008C");
		cardEvent.addAid(emvParams);
	}

	/**
	 * Converts the bitmap to a 1-bit raster: a 4-byte command header, the width in bytes and the
	 * height as low/high byte pairs, then one packed row per pixel line, most significant bit
	 * first. The whole buffer is sent in 1024-byte pages with a 150 ms pause after each page, then
	 * the remainder, then a final 25 ms pause.
	 */
	private void sendRasterImage(Bitmap bitmap) {
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		List<byte[]> dataList = new ArrayList<>();
		byte[] header = new byte[4];

		//1D 76 30 00 指令头

		header[0] = 0x1D;
		header[1] = 0x76;
		header[2] = 0x30;
		header[3] = 0x00;

		dataList.add(header);
		int widthS = width % 8;//宽度不是8的倍数，需要处理
		byte[] widthData = new byte[4];
		// The width is rounded up to whole bytes: 384 pixels give 48 (xL 0x30, xH 0) and 385 give
		// 49. A height of 600 splits into yL 88 and yH 2.
		widthData[0] = (byte) (((widthS != 0) ? (width / 8 + 1) : (width / 8)) % 256);   // xL
		widthData[1] = (byte) (((widthS != 0) ? (width / 8 + 1) : (width / 8)) / 256);   // xH
		widthData[2] = (byte) (height % 256);   // yL
		widthData[3] = (byte) (height / 256);   // yH
		dataList.add(widthData);

		// Zero bits that complete the last byte of each row when the width is not a multiple of 8;
		// a width of 10 needs 6 of them.
		StringBuffer zeroBuffer = new StringBuffer();
		if (widthS > 0) {
			for (int i = 0; i < 8 - widthS; i++) {
				zeroBuffer.append("0");
			}
		}

		StringBuffer bitLineBuffer = new StringBuffer();
		for (int i = 0; i < height; i++) {//最外层循环，需要输出height行
			bitLineBuffer.setLength(0);
			int bytesWidth = (width / 8)  + (widthS != 0 ? 1 : 0);//每行字节数
			byte[] bytesLine = new byte[bytesWidth];
			int byteIndex = 0;
			for (int j = 0; j < width; j++) {//内层循环，每一轮循环判断像素颜色,每8个像素拼成一个byte
				int pixelValue = bitmap.getPixel(j, i);//返回指定位置的像素颜色值
				int r = (pixelValue >> 16) & 0xff;
				int g = (pixelValue >> 8) & 0xff;
				int b = pixelValue & 0xff;
				// A pixel becomes a printed 1 bit only when red, green and blue are all 200 or
				// less. Alpha is not read, so a transparent pixel whose colour bits are zero also
				// prints.
				if (r <= 200 && g <= 200 && b <= 200) {
					bitLineBuffer.append("1");
				}
				else{
					bitLineBuffer.append("0");
				}
				// Every 8 collected bits are parsed as a binary string into one byte.
				if(bitLineBuffer.length() == 8){
					bytesLine[byteIndex] = (byte)Integer.parseInt(bitLineBuffer.toString(), 2);
					bitLineBuffer.setLength(0);
					byteIndex++;
				}
			}

			// The row's leftover bits are padded and stored in its last byte: a width of 10 leaves
			// 2 bits, which are extended with 6 zeros.
			if(widthS > 0){
				bitLineBuffer.append(zeroBuffer);
				bytesLine[byteIndex] = (byte)Integer.parseInt(bitLineBuffer.toString(), 2);
			}
			dataList.add(bytesLine);
		}
		byte[] dataSend = concatBytes(dataList);

		String hexString;
		// Payloads of up to 1024 bytes go in a single send; larger ones are split, so 2500 bytes
		// go as two 1024-byte pages followed by 452 bytes.
		if(dataSend.length > 1024){
			int pageCount = dataSend.length/1024;
			int lastCount = dataSend.length%1024;
			for(int i=0; i < pageCount; i++){
				byte[] pageData = new byte[1024];
				System.arraycopy(dataSend, 1024*i, pageData, 0, 1024);
				transmit(HexUtil.bytesToHex(pageData));
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			byte[] lastData = new byte[lastCount];
			System.arraycopy(dataSend, 1024*pageCount, lastData, 0, lastCount);
			hexString = HexUtil.bytesToHex(lastData);
		}
		else{
			hexString = HexUtil.bytesToHex(dataSend);
		}
		transmit(hexString);
		try {
			Thread.sleep(25);
		} catch (Exception e) {
		}
	}

	/**
	 * 去掉返回数据前面的状态标志
	 * @param hexString
	 * @return
	 */
	private String stripStatusPrefix(String hexString) {
		// Only replies starting with "00" yield a value: "009000" becomes "9000" and a bare "00"
		// is returned unchanged. Null, empty or any other status gives null, so callers see "00"
		// both for a bare success and for a one-byte "00" payload.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// 00代表成功，正常情况下前面会带有状态标志，应去掉；只有状态标志时原样返回
		if (hexString.startsWith("00") && hexString.length() > 2) {
			return hexString.substring(2);
		} else if (hexString.startsWith("00") && hexString.length() == 2) {
			return hexString;
		}
		return null;
	}

	/**
	 * Uses the same raster encoding as sendRasterImage but pauses only 50 ms between 1024-byte
	 * pages; printBitmapWithCheck uses this version.
	 */
	private void sendRasterImageFast(Bitmap bitmap) {
		int width=bitmap.getWidth();
		int height=bitmap.getHeight();
		List<byte[]> dataList = new ArrayList<>();
		byte[] header = new byte[4];

		//1D 76 30 00 指令头

		header[0] = 0x1D;
		header[1] = 0x76;
		header[2] = 0x30;
		header[3] = 0x00;

		dataList.add(header);
		int widthS = width % 8;//宽度不是8的倍数，需要处理
		byte[] widthData = new byte[4];
		widthData[0] = (byte) (((widthS != 0) ? (width / 8 + 1) : (width / 8)) % 256);   // xL
		widthData[1] = (byte) (((widthS != 0) ? (width / 8 + 1) : (width / 8)) / 256);   // xH
		widthData[2] = (byte) (height % 256);   // yL
		widthData[3] = (byte) (height / 256);   // yH
		dataList.add(widthData);

		StringBuffer zeroBuffer = new StringBuffer();
		if (widthS > 0) {
			for (int i = 0; i < 8 - widthS; i++) {
				zeroBuffer.append("0");
			}
		}

		StringBuffer bitLineBuffer = new StringBuffer();
		for (int i = 0; i < height; i++) {//最外层循环，循环height次，打印height行
			bitLineBuffer.setLength(0);
			int bytesWidth = (width / 8) + (widthS != 0 ? 1 : 0);//每行字节数
			byte[] bytesLine = new byte[bytesWidth];
			int byteIndex = 0;
			for (int j = 0; j < width; j++) {//内层循环，每一轮循环判断像素颜色,每8个像素拼成一个byte
				int pixelValue = bitmap.getPixel(j, i);//返回指定位置的像素颜色值
				int r = (pixelValue >> 16) & 0xff;
				int g = (pixelValue >> 8) & 0xff;
				int b = pixelValue & 0xff;
				if (r <= 200 && g <= 200 && b <= 200) {
					bitLineBuffer.append("1");
				}
				else{
					bitLineBuffer.append("0");
				}
				if(bitLineBuffer.length() == 8){
					bytesLine[byteIndex] = (byte)Integer.parseInt(bitLineBuffer.toString(), 2);
					bitLineBuffer.setLength(0);
					byteIndex++;
				}
			}

			if(widthS > 0){//如果图片宽度不是8的倍数，不足八位，在后面补0
				bitLineBuffer.append(zeroBuffer);
				bytesLine[byteIndex] = (byte)Integer.parseInt(bitLineBuffer.toString(), 2);
			}
			dataList.add(bytesLine);
		}

		byte[] dataSend = concatBytes(dataList);
		String hexString;
		if(dataSend.length > 1024){
			int pageCount = dataSend.length/1024;
			int lastCount = dataSend.length%1024;
			for(int i=0; i < pageCount; i++){
				byte[] pageData = new byte[1024];
				System.arraycopy(dataSend, 1024*i, pageData, 0, 1024);
				transmit(HexUtil.bytesToHex(pageData));
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			byte[] lastData = new byte[lastCount];
			System.arraycopy(dataSend, 1024*pageCount, lastData, 0, lastCount);
			hexString = HexUtil.bytesToHex(lastData);
		}
		else{
			hexString = HexUtil.bytesToHex(dataSend);
		}
		transmit(hexString);
		try {
			Thread.sleep(25);
		} catch (Exception e) {
		}
	}

	/**
	 * 按各字段长度拆分返回数据
	 * @param ecResult
	 */
	private void parseTlvFields(String ecResult) {
		// Must run after parseHeader, which sets the lengths. Starting past the leading length
		// byte, each field takes length × 2 hex characters, and two characters are skipped before
		// balance, extra and trailer for their own length bytes. With headerLength 4, the header
		// spans characters 2–10, version 10–18, date 18–24, card 24–76 and amount 76–96, and
		// balance starts at 98.
		ecResult = ecResult.replace(" ", "");
		int headerEnd = headerLength * 2 + 2;
		this.headerData = ecResult.substring(2, headerEnd);
		int versionEnd = versionLength * 2 + headerEnd;
		this.versionData = ecResult.substring(headerEnd, versionEnd);
		int dateEnd = dateLength * 2 + versionEnd;
		this.dateData = ecResult.substring(versionEnd, dateEnd);
		int cardEnd = cardLength * 2 + dateEnd;
		this.cardData = ecResult.substring(dateEnd, cardEnd);
		int amountEnd = amountLength * 2 + cardEnd;
		this.amountData = ecResult.substring(cardEnd, amountEnd);
		int balanceStart = amountEnd + 2;
		int balanceEnd = balanceLength * 2 + balanceStart;
		this.balanceData = ecResult.substring(balanceStart, balanceEnd);
		int extraStart = balanceEnd + 2;
		int extraEnd = extraLength * 2 + extraStart;
		this.extraData = ecResult.substring(extraStart, extraEnd);
		int trailerStart = extraEnd + 2;
		this.trailerData = ecResult.substring(trailerStart, this.trailerLength * 2 + trailerStart);
	}

	/**
	 * Returns true when at least one character is a hex digit, not only when all are; an empty
	 * string gives false.
	 */
	public static boolean containsHexChar(String text) {
		boolean found = false;
		for (int i = 0; i < text.length(); i++) {
			char charAt = text.charAt(i);
			if (charAt == '0' || charAt == '1' || charAt == '2'
					|| charAt == '3' || charAt == '4' || charAt == '5'
					|| charAt == '6' || charAt == '7' || charAt == '8'
					|| charAt == '9' || charAt == 'A' || charAt == 'B'
					|| charAt == 'C' || charAt == 'D' || charAt == 'E'
					|| charAt == 'F' || charAt == 'a' || charAt == 'b'
					|| charAt == 'c' || charAt == 'd' || charAt == 'e'
					|| charAt == 'f') {
				found = true;
			}
		}
		return found;
	}

	/**
	 * The pattern also matches the empty string, so "" counts as all digits; the pattern is
	 * compiled again on every call.
	 */
	private boolean isAllDigits(String input) {
		Pattern pattern=Pattern.compile("[0-9]*");
		return pattern.matcher(input).matches();
	}

	/**
	 * 把字段长度补齐到8的倍数
	 *
	 * @param hexLength --16进制的长度
	 * @return --填充后的长度
	 */
	private int paddedLength(String hexLength) {
		// Rounds the parsed length up to a multiple of 8: "0a" (10) gives 16, "10" (16) stays 16
		// and "00" gives 0. A non-hex string throws NumberFormatException.
		int lengthInt = Integer.parseInt(hexLength, 16);
		int remainder = lengthInt % 8;
		int quotient = lengthInt / 8;
		if (remainder != 0) {
			return (quotient + 1) * 8;
		} else {
			return quotient * 8;
		}
	}

	/**
	 * 解析请求头，获取各个字段的长度
	 *
	 * @param ecResult --请求的结果，返回16进制字符串
	 */
	private void parseHeader(String ecResult) {
		ecResult = ecResult.replace(" ", "");
		// The first byte of the reply gives the header length, while the version, date, card and
		// amount lengths are fixed.
		headerLength = Integer.parseInt(ecResult.substring(0, 2), 16);
		versionLength = 4;
		dateLength = 3;
		cardLength = 26;
		amountLength = 10;
		// The +1 covers the header length byte itself, and doubling turns the byte count into a
		// hex index: headerLength 4 gives (4+1+4+3+26+10) × 2 = 96, the position of the balance
		// length byte.
		int index = headerLength + 1 + versionLength + dateLength + cardLength + amountLength;
		index = index * 2;
		lengthField1 = ecResult.substring(index, index + 2);
		balanceLength = paddedLength(lengthField1);
		// Skips the length byte and the padded balance, so the reply is expected to store each
		// variable field at its rounded-up size.
		index = index + (balanceLength + 1) * 2;
		lengthField2 = ecResult.substring(index, index + 2);
		extraLength = paddedLength(lengthField2);
		index = index + (extraLength + 1) * 2;
		lengthField3 = ecResult.substring(index, index + 2);
		trailerLength = paddedLength(lengthField3);
		paddingLength = 4;
	}

	/**
	 * Builds four bytes, least significant first: 300 gives a=44, b=1, c=0, d=0 and the string
	 * "2c010000".
	 */
	private String toLittleEndianHex(int value) {
		StringBuffer buff = new StringBuffer();
		int a = value % 256;
		int b = value / 256;
		int c = b / 256;
		int d = c / 256;
		buff.append(PosDevice.toHex2(a));
		buff.append(PosDevice.toHex2(b));
		buff.append(PosDevice.toHex2(c));
		buff.append(PosDevice.toHex2(d));
		return buff.toString();
	}

	private HashMap<String, String> parseCashRecord(String ecResult) {
		HashMap<String, String> cashMap = new HashMap<String, String>();
		byte[] cashInfo = HexUtil.hexToBytes(ecResult);
		// The amount is a little-endian int at byte 5; a zero or negative amount leaves the map
		// empty.
		int cashAmount = NumberUtil.readIntLittleEndian(cashInfo, 5, 4);
		if (cashAmount > 0) {
			// Bytes 16 to 21 fill the pattern "XXXX.XX.XX XX:XX " as hex pairs, and byte 22 is
			// passed but has no placeholder. The date is the first 10 characters and the time is
			// everything from character 11 on, trailing space included.
			String cashTimeS = String.format("%02X%02X.%02X.%02X %02X:%02X ", cashInfo[16], cashInfo[17], cashInfo[18], cashInfo[19], cashInfo[20], cashInfo[21], cashInfo[22]);
			String cashDate = cashTimeS.substring(0, 10);
			String cashTime = cashTimeS.substring(11);
			String type = (cashInfo[9] == consumeTypeA || cashInfo[9] == consumeTypeB) ? "\u6d88\u8d39" : "\u5145\u503c";
			// Amounts are in hundredths: 1234 is passed on as 12.34.
			String amount = NumberUtil.formatAmount(cashAmount / 100f);
			cashMap.put("cashdate", cashDate);
			cashMap.put("cashtime", cashTime);
			cashMap.put("cashtype", type);
			cashMap.put("cashamount", amount);
		}
		return cashMap;
	}

	/**
	 * 根据数据长度返回hex字符串
	 *
	 * @param length --数据长度
	 * @return --两字节的hex字符串
	 */
	private String encodeLength2(int length) {
		StringBuffer buffer = new StringBuffer();
		// Two bytes, high byte first: 14 gives "000e" and 300 gives "012c".
		if (length <= 255) {
			buffer.append("00");
			buffer.append(HexUtil.bytesToHex(new byte[]{(byte) length}));
		} else {
			buffer.append(HexUtil.bytesToHex(new byte[]{(byte) (length / 256)}));
			buffer.append(HexUtil.bytesToHex(new byte[]{(byte) (length % 256)}));
		}
		return buffer.toString();
	}

	/**
	 * Puts the slot byte and two length bytes derived from the payload's byte count in front of
	 * the hex payload; sendApduStringLegacy is its only caller.
	 */
	private String buildPrefixedData(int mode, int slot, String hexData) {
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(toHex2(slot));
		stringBuffer.append(toHex2(hexData.length() / 2 / 255));
		stringBuffer.append(toHex2(hexData.length() / 2 % 255));
		stringBuffer.append(hexData);

		return stringBuffer.toString();
	}

	/**
	 * Sends payloads over 512 bytes in 512-byte pieces, with a 1.5 s pause after each piece, and
	 * then the rest; replies are discarded. 1300 bytes go as 512, 512 and 276.
	 */
	private void sendChunked(String hexData) {
		byte[] data = HexUtil.hexToBytes(hexData);
		if (data.length > 512) {
			int pageNum = data.length / 512;
			int leftNum = data.length % 512;
			for (int i = 0; i < pageNum; i++) {
				byte[] buf = new byte[512];
				System.arraycopy(data, 512 * i, buf, 0, 512);
				channel.requestData(HexUtil.bytesToHex(buf));
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			byte[] buf = new byte[leftNum];
			System.arraycopy(data, 512 * pageNum, buf, 0, leftNum);
			channel.requestData(HexUtil.bytesToHex(buf));
		} else {
			channel.requestData(hexData);
		}
	}

	/**
	 * Lowercase hex with a leading zero for single digits: 10 gives "0a" and 255 gives "ff". Only
	 * values 0–255 give exactly two characters; 256 gives "100".
	 */
	public static String toHex2(int n) {
		String hex = Integer.toHexString(n);
		if (hex.length() == 1) {
			hex = "0" + hex;
		}
		return hex;
	}

	/**
	 * 打印编码
	 * @param string
	 * @return
	 */
	private String formatPrintText(String string) {
		// The text is GBK-encoded and every byte is appended as hex. total adds 2 per single byte
		// and 3 for every second negative byte, and the buffered hex moves to the result each time
		// total reaches a multiple of 48. A "0a" line feed is appended only when the final count
		// is not zero: 10 ASCII characters get their hex plus "0a", but exactly 24 flush at 48 and
		// get no "0a".
		StringBuffer resultBuffer = new StringBuffer(); //最终的打印内容
		StringBuffer sb = new StringBuffer(); //每48位分隔标志
		try {
			//转换为byte
			byte[] data = string.getBytes("GBK");
			int length = data.length;
			long total = 0;
			long highByteCount = 0;
			for(int i = 0; i < length; i++){
				byte b = data[i];
				sb.append(HexUtil.bytesToHex(new byte[]{b}));
				if(b > 128 || b < 0){
					highByteCount++;
					if(highByteCount > 1){
						total += 3;
						highByteCount = 0;
					}
				}else{
					total += 2;
				}
				if(total != 0 && total % 48 == 0){
					resultBuffer.append(sb.toString());
					sb.setLength(0);
					total = 0;
				}
			}

			if (total != 0 && total % 48 != 0) {
				resultBuffer.append(sb.toString());
				resultBuffer.append("0a");
				sb.setLength(0);
			}

		} catch (Exception e) {
			// An encoding failure is only printed; the method then returns whatever was built,
			// which is empty if the failure came before the loop.
			e.printStackTrace();
		}
		return resultBuffer.toString();
	}

	/**
	 * 读卡号
	 * @param slot 卡座
	 * @return 卡号
	 */
	private String readCardNumberFromSlot(int slot) {
		// Returns null without a connection or when powering the slot gives no reply; any
		// exception in the parsing below is swallowed and also ends in null.
		if (!isChannelReady()) {
			return null;
		}
		try {
			// 寻卡
			if (readCardNumberByIndex(slot) == null) {
				return null;
			}

			//1.PSE目录选择:00a404000e315041592e5359532e4444463031
			sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00a40400"), (short) 14, HexUtil.hexToBytes("315041592e5359532e4444463031"), (short) 0));

			// Reads record 1 after the directory select. The select reply is not checked, and the
			// record reply has already had its "00" status stripped.
			String ecResult = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00b2010c"), (short) 0, new byte[512], (short) 0));
			if(ecResult != null) {
				// The AID is located by the first "4f" in the hex text and the length byte after
				// it: a length byte of 07 takes the next 14 hex characters.
				int aidTagIndex = ecResult.indexOf("4f");
				int aidLength = Integer.parseInt(ecResult.substring(aidTagIndex + 2, aidTagIndex + 4), 16);
				// 获取AID
				int aidStart = aidTagIndex + 4;
				String aidStr = ecResult.substring(aidStart, aidLength * 2 + aidStart);

				// 2. AID选择
				sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00a40400"), (short) aidLength, HexUtil.hexToBytes(aidStr), (short) 0));

				// 3.读记录
				String record = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00b2010c"), (short) 0, new byte[512], (short) 0));

				// The number is taken after the first "57" in the record. If the first "d" comes
				// before that tag, or there is none, the tag's length byte sets the end: length
				// 0x13 (19) takes the next 18 characters. Otherwise the text up to that "d" is
				// returned.
				int trackIndex = record.indexOf("57");
				if (trackIndex > 0) {
					int separatorIndex = record.indexOf("d");
					if (separatorIndex < trackIndex) {
						int lengthStart = trackIndex + 2;
						trackIndex += 4;
						return record.substring(trackIndex, Integer.parseInt(record.substring(lengthStart, trackIndex), 16) + trackIndex - 1);
					}
					trackIndex += 4;
					return record.substring(trackIndex, separatorIndex);
				}

				// 读第二条记录
				String secondRecord = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00b2020c"), (short) 0, new byte[512], (short) 0));
				// When "57" is missing from the first record or appears only at its very start,
				// record 2 is read and cut the same way, without the presence check.
				int secondTrackIndex = secondRecord.indexOf("57");
				int secondSeparatorIndex = secondRecord.indexOf("d");
				if (secondSeparatorIndex < secondTrackIndex) {
					int lengthStart = secondTrackIndex + 2;
					secondTrackIndex += 4;
					return secondRecord.substring(secondTrackIndex, Integer.parseInt(secondRecord.substring(lengthStart, secondTrackIndex), 16) + secondTrackIndex - 1);
				}
				secondTrackIndex += 4;
				return secondRecord.substring(secondTrackIndex, secondSeparatorIndex);
			}
		} catch (Exception e) {
			e.getMessage();
		}
		return null;
	}

	/**
	 * Gives the same output as toHex2 for values 0–255.
	 */
	private String toHexByte(int n) {
		String hex;
		if (n < 16) {
			hex = "0" + Integer.toHexString(n);
		} else {
			hex = Integer.toHexString(n);
		}
		return hex;
	}

	/**
	 * 按指定字符集将消息转为16进制编码
	 * @param string 消息
	 * @param charset 字符集
	 * @return 格式化消息
	 */
	private String formatPrintTextCharset(String string, String charset) {
		// Uses the same counting and trailing line feed as formatPrintText, but with the caller's
		// charset; an unknown charset name is printed and yields an empty string.
		StringBuffer result = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		try {
			byte[] data = string.getBytes(charset);
			int length = data.length;
			long total = 0;
			long highByteCount = 0;
			for(int i = 0; i < length; i++){
				byte b = data[i];
				sb.append(HexUtil.bytesToHex(new byte[]{b}));
				if(b > 128 || b < 0){
					highByteCount++;
					if(highByteCount > 1){
						total += 3;
						highByteCount = 0;
					}
				}else{
					total += 2;
				}
				if(total != 0 && total % 48 == 0){
					result.append(sb.toString());
					sb.setLength(0);
					total = 0;
				}
			}

			if (total != 0 && total % 48 != 0) {
				result.append(sb.toString());
				result.append("0a");
				sb.setLength(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	public String getHolderName(){
		return holderName;
	}

	/**
	 * Pads the data with zero bytes to a multiple of 8 but sends the length of the unpadded data,
	 * so 10 bytes go as length "000a" followed by 16 bytes. Returns the reply after "00"; empty,
	 * odd-length or refused input gives null.
	 */
	public String sendEncryptedBlock(String hexData) {
		if (hexData == null || hexData.equals("")) {
			return null;
		}
		int length = hexData.length();
		if (length % 2 != 0) {
			return null;
		}
		// 数据按8字节补齐
		if (length / 2 % 8 != 0) {
			int block = 8 - length / 2 % 8;
			for (int i = 0; i < block; i++) {
				hexData = hexData + "00";
			}
		}
		String ecResult = channel.requestData("220d"
				+ HexUtil.bytesToHex(new byte[] { (byte) ((length / 2) / 256) })
				+ HexUtil.bytesToHex(new byte[] { (byte) ((length / 2) % 256) })
				+ hexData);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * Sends the same command as readDeviceSerial.
	 */
	public String readDeviceId() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_DEVICE_ID + "00");
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * Sends the same command as readTrackRecord but returns the hex after "00" without parsing it.
	 */
	public String readTrackInfo() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_TRACK);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * Pads the hex to a multiple of 16 characters, XORs every 8-byte block into the first, and
	 * sends that 8-byte value for the device to complete the MAC. For three blocks B0, B1 and B2,
	 * the value sent is B0 ^ B1 ^ B2.
	 */
	public String calculateMac(String hexData) {
		if (!isChannelReady()) {
			return null;
		}
		StringBuffer result = new StringBuffer(hexData);
		if (result.length() % 16 != 0) {
			int newLen = 16 - result.length() % 16;
			for (int i = 0; i < newLen / 2; i++) {
				result.append("00");
			}
		}

		byte[] mac = HexUtil.hexToBytes(result.toString());
		for (int i = 1, len = mac.length / 8; i < len; i++) {
			for (int j = 0; j < 8; j++) {
				mac[j] ^= mac[i * 8 + j];
			}
		}

		byte[] macCode = new byte[8];
		System.arraycopy(mac, 0, macCode, 0, 8);
		String ecResult = transmit(CommandCodes.CMD_MAC
				+ HexUtil.bytesToHex(macCode));
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * True only when connected and the status query's reply starts with "00".
	 */
	public boolean isOnline() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_ONLINE_STATUS + "00");
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检查卡号后发送给设备
	 *
	 * @param pan 卡号
	 * @return 检测结果
	 */
	public Boolean checkCardNumberDigits(String pan) {
		// Boxed result; a null, empty or non-digit number, or one outside 16 to 19 digits, returns
		// false without sending.
		Boolean isOK = false;
		if (pan == null || pan.equals("")) {
			return isOK;
		} else {
			if (!isAllDigits(pan)) {
				return isOK;
			} else {
				if (!(pan.length() >= 16 && pan.length() <= 19)) {
					return isOK;
				}
			}
		}
		StringBuffer buffer = new StringBuffer();
		// Collects up to 12 digits moving left from the one before the last, and reverse restores
		// their order: "1234567890123456" yields "456789012345".
		for (int i = pan.length() - 2, len = 0; i >= 0; i--) {
			len++;
			buffer.append(pan.charAt(i));
			if (len == 12) {
				break;
			}
		}
		buffer = buffer.reverse();
		String checkString = HexUtil.stringToHex(buffer.toString());
		// "0c" is the digit count that follows, which is always 12 here because the number has at
		// least 16 digits; only a reply of exactly "00" counts.
		String ecResult = channel.requestData("22030c" + checkString);
		if (ecResult != null && ecResult.equals("00")) {
			isOK = true;
		}
		return isOK;
	}

	public String getSdkVersion() {
		return "Z90AndroidSDKv2.6.3";
	}

	public String readStatusFlag() {

		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_STATUS_FLAG + "00" + "0004");
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public String readSlotState() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = transmit(CommandCodes.CMD_SLOT_STATE);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public boolean setPin(String hexData) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_SET_PIN
				+ HexUtil.stringToHex(hexData));
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readCardSerial() {

		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_CARD_SERIAL + "00"
				+ "0003");
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public String readCardNumber() {
		return readCardNumberFromSlot(defaultSlot);
	}

	/**
	 * Only exactly 120 hex characters (60 bytes) are sent; a null argument throws.
	 */
	public boolean writeDukptData(String keyData) {
		if (!isChannelReady()) {
			return false;
		}
		if (keyData.length() != 120) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_WRITE_DUKPT + keyData);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readDeviceSerial() {

		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_DEVICE_ID + "00");
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public String readCardInfo() {
		if (!isChannelReady()) {
			return null;
		}
		// Passes defaultSlot to readBlockData as the block number.
		return readBlockData(defaultSlot);
	}

	public boolean setTerminalName(String name) {
		if (!isChannelReady()) {
			return false;
		}
		// Names of 1 to 32 characters are appended as given, not hex-encoded.
		if (name == null || name.equals("") || name.length() < 1
				|| name.length() > 32) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_TERMINAL_NAME + name);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readCounter() {

		if (!isChannelReady()) {
			return null;

		}
		String ecResult = transmit(CommandCodes.CMD_READ_COUNTER);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public String readCardBalance() {
		if (!isChannelReady()) {
			return null;
		}
		return readBalanceValue(defaultSlot);
	}

	/**
	 * Sends the hex followed by a 4-byte check, which is the first 8 hex digits of a fixed block
	 * encrypted with mac. A null reply throws inside the try and, like an encryption failure, ends
	 * as false.
	 */
	public boolean sendMacData(String mac) {
		if (!isChannelReady()) {
			return false;
		}
		if (mac == null || mac.length() % 2 != 0) {
			return false;
		}
		try {
			StringBuffer buffer = new StringBuffer();
			String macOut = CryptoUtil.encrypt("0000000000000000", mac);
			buffer.append(mac);
			buffer.append(macOut.substring(0, 8));
			String ecResult = channel.requestData(CommandCodes.CMD_SEND_MAC + buffer.toString());
			if (!ecResult.startsWith("00")) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();

			return false;
		}
		return true;
	}

	public boolean checkSwipeReady() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SWIPE_READY);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readCardStatus() {

		if (!isChannelReady()) {
			return null;
		}
		// Powers the default slot through readCardNumberByIndex and returns its stripped reply.
		return readCardNumberByIndex(defaultSlot);
	}

	/**
	 * Reads a signed little-endian int from the first 4 bytes. Values beyond ±100000 have
	 * Integer.MIN_VALUE subtracted, which clears a set top bit: 0x80000064 reads as -2147483548
	 * and becomes 100, formatted from 1.00.
	 */
	public String parseAmount(String hexData) {
		if (hexData == null || hexData.length() < 4) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(hexData);
		int amount = NumberUtil.readIntLittleEndian(bytes, 0, 4);
		if (amount > 100000 || amount < -100000) {
			amount = amount - Integer.MIN_VALUE;
		}
		return NumberUtil.formatAmount(amount / 100.0F);
	}

	public boolean isPinPadReady() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PINPAD_READY);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unlike printTextChunked, this sends the encoded text in a single request; setReady(true) and
	 * setReady(false) bracket the send.
	 */
	public void printText(String text) {

		if (!isChannelReady()) {
			return;
		}
		if (text == null || text.equals("")) {
			throw new IllegalArgumentException("Print data is null!");
		}

		channel.setReady(true);
		text = formatPrintText(text);
		channel.requestData(text);
		channel.setReady(false);

	}

	/**
	 * Powers cardSlot and then selects two fixed names. Returns true only when both stripped
	 * replies start with "00" and end with "9000"; any exception ends in false.
	 */
	public boolean checkEmvSupport() {
		int slot = cardSlot;
		if (!isChannelReady()) {
			return false;
		}

		try {
			// 寻卡
			String ecResult = readCardNumberByIndex(slot);
			if (ecResult == null) {
				return false;
			}
			String aid = "315041592e5359532e4444463031";
			ResponseBuffer optBuffer = new ResponseBuffer(HexUtil.hexToBytes("00a40400"), (short) 14, HexUtil.hexToBytes(aid), (short) 0);
			ecResult = sendApdu(slot, optBuffer);

			if (ecResult != null && ecResult.startsWith("00") && ecResult.endsWith("9000")) {
				aid = "5041592e535a54";
				ecResult = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00a40400"), (short) 7, HexUtil.hexToBytes(aid), (short) 0));
				if (ecResult != null && ecResult.startsWith("00") && ecResult.endsWith("9000")) {
					return true;
				}
			}
		} catch (Exception e) {
		}

		return false;
	}

	public String readTerminalStatus() {

		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_TERMINAL_STATUS);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * Activates a type A M1 card and returns the reply after "00".
	 */
	public String readM1Data() {
		if (!isChannelReady()) {
			return null;
		}
		return activateM1Card(cardTypeA);
	}

	/**
	 * 打印数据进行权限校验后打印
	 *
	 * @param string 打印数据
	 */
	public void printTextWithCheck(String string) {

		if (!isChannelReady()) {
			return;
		}
		if (string == null || string.equals("")) {
			throw new IllegalArgumentException("Print data is null!");
		}
		// The permission check runs first; if it is refused, nothing prints and the method returns
		// silently.
		if (checkAttemptAllowed()) {
			channel.setReady(true);
			string = formatPrintText(string);
			sendChunked(string);
			channel.setReady(false);
		}

	}

	/**
	 * Sends the same command as activateM1Card(cardTypeA) and returns the reply after "00", or
	 * null.
	 */
	public String readPrinterStatus() {

		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_M1_ACTIVATE + cardTypeA);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * No connection check is made, so the channel must be non-null.
	 */
	public boolean isSdkReady() {

		String ecResult = channel.requestData(CommandCodes.CMD_SDK_READY);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setBeepMode(String mode) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_BEEP + mode);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isFeatureEnabled() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_FEATURE_ENABLED);
		if (ecResult == null) {
			return false;
		} else {
			if (ecResult.startsWith("00")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Returns the raw reply, status included, without a connection check.
	 */
	public String readBatteryLevel() {
		return transmit("016200");
	}

	public boolean writeAsciiData(String asciiValue) {
		if (!isChannelReady()) {
			return false;
		}
		if (asciiValue == null || asciiValue.equals("")) {
			return false;

		}

		// The length byte counts the bytes of the default-charset encoding, so it matches the hex
		// that follows.
		String ecResult = transmit(CommandCodes.CMD_WRITE_ASCII
				+ toHex2(asciiValue.getBytes().length)
				+ HexUtil.bytesToHex(asciiValue.getBytes()));
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readKeyVersion() {
		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_DEVICE_INFO + "0605");
	}

	public String readPowerState() {
		return transmit("016300");
	}

	public boolean writeAsciiBlock(String asciiValue) {
		if (!isChannelReady()) {
			return false;
		}
		if (asciiValue == null || asciiValue.equals("")) {
			return false;

		}

		// The length byte is always 04, whatever the length of the text.
		String ecResult = transmit(CommandCodes.CMD_WRITE_ASCII_BLOCK + "04"
				+ HexUtil.bytesToHex(asciiValue.getBytes()));
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readCardNumberRaw() {
		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_READ_CARD_NUMBER);
	}

	public String readDeviceTime() {
		if (!isChannelReady()) {
			return null;
		}
		// Any reply longer than 2 characters is accepted; its first two characters are dropped
		// without checking for "00".
		String ecResult = channel.requestData("0600");
		if (ecResult != null && ecResult.length() > 2) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public boolean setAutoPowerOff(String timeout) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_AUTO_POWER_OFF + timeout);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same as readEmvRecord with a null label.
	 */
	public ApduResult readTransactionData() {
		return readEmvRecord(null);
	}

	/**
	 * Writes "0" to the sysfs switch file; any I/O failure is printed and otherwise ignored.
	 */
	public void turnOffGpio() {
		try {
			FileOutputStream fos = new FileOutputStream(
					"/sys/class/input/input2/device/gpio_switch");
			fos.write("0".getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean setLedState(String mode) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_LED + "00" + mode);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readOperatorId() {
		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_READ_OPERATOR_ID);
	}

	/**
	 * Writes "1" to the same sysfs file that turnOffGpio writes.
	 */
	public void turnOnGpio() {
		try {
			FileOutputStream fos = new FileOutputStream(
					"/sys/class/input/input2/device/gpio_switch");
			fos.write("1".getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean setSoundVolume(String volume) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_VOLUME + "00"
				+ "0002" + volume);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readReaderStatus() {

		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_READER_STATUS);
	}

	/**
	 * Uses send rather than requestData, so no reply is read.
	 */
	public void sendLineFeed() {

		if (!isChannelReady()) {
			return;
		}
		channel.setReady(true);
		channel.send("0a");
		channel.setReady(false);
	}

	public boolean setLcdText(String content) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_LCD_TEXT + "00"
				+ "0002" + content);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readSecurityStatus() {

		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_SECURITY_STATUS);
	}

	/**
	 * No connection check; true on a reply starting with "00".
	 */
	public boolean checkExReady() {

		String ecResult = channel.requestData("4558");
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setExValue(String exValue) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_EX_VALUE + "00"
				+ "0003" + exValue);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readCardType() {
		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_READ_CARD_TYPE);
	}

	public boolean isJuMode() {
		String ecResult = channel.requestData("4A55");
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setKeyIndex(String index) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_KEY_INDEX + "00"
				+ "0003" + index);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public ApduResult readTrackRecordDefault() {
		return readTrackRecord(null);
	}

	/**
	 * The byte count goes as two bytes, high byte first: 300 bytes of data give "01" and "2c".
	 */
	public String sendPinBlock(String data) {
		if (!isChannelReady()) {
			return null;
		}
		if (data == null || data.length() % 2 != 0) {
			return null;
		}
		int length = data.length() / 2 / 256;
		int remainder = data.length() / 2 % 256;
		String ecResult = transmit(CommandCodes.CMD_PIN_BLOCK + toHex2(length)
				+ toHex2(remainder) + data);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	/**
	 * Two-step handshake: 16 random hex characters are passed with a fixed key to
	 * CryptoUtil.encrypt and sent after "4f4f". A reply of only 2 characters fails. Otherwise the
	 * reply's first 16 characters must echo the random value, and the rest is encrypted with a
	 * second fixed key and sent back after "4f4f"; a final reply starting with "00" means success.
	 */
	public boolean authenticateDevice() {
		String RandNum = RandomUtil.randomHex(16);
		String ecResult = null;
		String Adcode = "REPLACE_WITH_AUTH_KEY_1";
		try {
			Adcode = CryptoUtil.encrypt(RandNum, Adcode);
			ecResult = channel.requestData("4f4f"+Adcode);
			if(ecResult==null) {
				return false;
			} else {
				ecResult = ecResult.replaceAll(" ", "");
				if(ecResult.length()==2){
					return false;
				}else{
					// 设备返回的随机数一致时再发送第二段认证数据
					if(ecResult.substring(0, 16).equalsIgnoreCase(RandNum)) {
						// The second step encrypts everything after the echoed 16 characters. If
						// the echo does not match, authentication fails.
						Adcode = CryptoUtil.encrypt(ecResult.substring(16), "REPLACE_WITH_AUTH_KEY_2");
						ecResult = channel.requestData("4f4f"+Adcode);
					} else {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	public String readTerminalState() {
		if (!isChannelReady()) {
			return null;
		}
		return channel.requestData(CommandCodes.CMD_TERMINAL_STATE);
	}

	public boolean isAppReady() {
		String ecResult = channel.requestData("4150");
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Odd-length hex is refused without sending; a null password throws.
	 */
	public boolean setKeyPassword(String password) {
		if (!isChannelReady()) {
			return false;
		}
		if (password.length() % 2 != 0) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_SET_KEY_PASSWORD + password);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isLinkUp() {
		String ecResult = channel.requestData("4C49");
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setMasterKey(String key) {
		if (!isChannelReady()) {
			return false;
		}
		if (key == null || key.length() % 2 != 0) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SET_MASTER_KEY + key);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public String readEncryptMode() {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_ENCRYPT_MODE);
	}

	public String readM1Block(String block) {
		if (!isChannelReady()) {
			return null;
		}

		// The absolute block is sector × 4 + block. Only reply characters 2–10, the first 4 data
		// bytes, are returned.
		int sectorNum = Integer.parseInt(sectorIndex, 16);
		int blockOffset = Integer.parseInt(block, 16);
		int blockNum = sectorNum * 4 + blockOffset;
		String ecResult = channel.requestData(CommandCodes.CMD_M1_READ_BLOCK + toHex2(blockNum));
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2, 10);
		} else {
			return null;
		}
	}

	/**
	 * Any reply of 2 or more characters counts as a card being present; its status is not checked.
	 */
	public boolean hasCardPresent() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_CARD_PRESENT);
		if (ecResult == null) {
			return false;
		} else {
			if (ecResult.length() < 2) {
				return false;
			} else {
				return true;
			}
		}
	}

	public boolean setCardPassword(String hexData) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_M1_PASSWORD + hexData);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replies of 2590 hex characters or fewer give null; longer ones lose their status byte and go
	 * to ApduParser.parse with the label.
	 */
	public ApduResult readEmvRecord(String label) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_EMV_DATA);
		if (ecResult != null && ecResult.length() > 2590) {
			byte[] data = HexUtil.hexToBytes(ecResult.substring(2));
			return ApduParser.parse(data, label);
		} else {
			return null;
		}

	}

	public String readCardMode() {

		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_CARD_MODE);
	}

	/**
	 * Applies the same size rule as readEmvRecord to the reply of the track command.
	 */
	public ApduResult readTrackRecord(String label) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_TRACK);
		if (ecResult != null && ecResult.length() > 2590) {
			byte[] data = HexUtil.hexToBytes(ecResult.substring(2));
			return ApduParser.parse(data, label);
		} else {
			return null;
		}

	}

	/**
	 * Clears the card and record fields and parsed, then sends the status read. Replies under 42
	 * characters give null; other replies are returned raw, status included.
	 */
	public String resetAndReadStatus() {

		if (!isChannelReady()) {
			return null;
		}
		pan = "";
		track2 = "";
		holderName = "";
		track3 = "";
		headerData = "";
		dateData = "";
		versionData = "";
		cardData = "";
		amountData = "";
		balanceLength = 0;
		extraLength = 0;
		trailerLength = 0;
		balanceData = "";
		extraData = "";
		trailerData = "";
		parsed = false;
		String ecResult = transmit(CommandCodes.CMD_READ_STATUS);
		if (ecResult != null) {
			try {
				// The marker is matched with or without spaces. parsed is set before parsing, so
				// if a step throws, the exception is dropped and the getters serve whatever fields
				// were filled so far.
				if (ecResult.contains("51 48 54 46") || ecResult.contains("51485446")) {
					parsed = true;
					//51485446 即 QHTF
					if (TextUtils.isEmpty(ecResult)) {
						return null;
					}
					//区分长度 十六进制
					parseHeader(ecResult);
					//拆分字段
					parseTlvFields(ecResult);
				}
			} catch (Exception e) {
			}
		}

		if (ecResult != null && ecResult.length() < 42) {
			return null;
		}
		return ecResult;
	}

	public String readTerminalId() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_TERMINAL_ID);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public String readBlockData(int block) {
		if (!isChannelReady()) {
			return null;
		}

		// Returns the raw reply for the block, sent as hex after the command.
		return transmit(CommandCodes.CMD_READ_BLOCK + toHex2(block));
	}

	/**
	 * Fields follow the command in argument order, with each int as one hex byte and key and
	 * hexData appended as given; the raw reply is returned.
	 */
	public String sendCompositeCommand(int cmdType, int sigType, int keyType,
									   String key, int sectorIdx, int blockIdx, String hexData) {
		if (!isChannelReady()) {
			return null;
		}

		return transmit(CommandCodes.CMD_COMPOSITE + toHex2(cmdType)
				+ toHex2(sigType) + toHex2(keyType) + key + toHex2(sectorIdx)
				+ toHex2(blockIdx) + hexData);
	}

	/**
	 * Sends the frame from buildApduHex after CMD_APDU and strips the leading "00"; no connection
	 * check is made.
	 */
	@Deprecated
	public String sendApduLegacy(int mode, int slot, ResponseBuffer apdu)
	{
		String ecResult = channel.requestData(CommandCodes.CMD_APDU + buildApduHex(mode, slot, apdu));
		return this.stripStatusPrefix(ecResult);
	}

	/**
	 * cmdType and sectorIdx each go as two bytes, high byte first, so 300 gives "012c".
	 */
	public String writeBlockData(int cmdType, int sectorIdx, String key) {
		if (!isChannelReady()) {
			return null;
		}

		String ecResult = channel.requestData(CommandCodes.CMD_WRITE_BLOCK + "00"
				+ toHex2(cmdType / 256) + toHex2(cmdType % 256)
				+ toHex2(sectorIdx / 256) + toHex2(sectorIdx % 256) + key);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		} else {
			return null;
		}
	}

	public String sendApdu(int slot, ResponseBuffer apdu) {
		return sendApduLegacy(0, slot, apdu);
	}

	public String sendApduString(int slot, String hexData) {
		return sendApduStringLegacy(0, slot, hexData);
	}

	public String sendApduDefault(ResponseBuffer apdu) {
		return sendApdu(defaultSlot, apdu);
	}

	/**
	 * Sends the enum's ordinal as one byte; on success the full reply, status included, is
	 * returned.
	 */
	public String sendKeyCommand(CipherMode mode, String data) {
		if (!isChannelReady()) {
			return null;
		}

		String ecResult = channel.requestData(CommandCodes.CMD_KEY_OPERATION + toHex2(mode.ordinal())
				+ data);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult;
		} else {
			return null;
		}
	}

	/**
	 * On success the whole reply is returned, leading "00" included.
	 */
	public String sendCommand(String data) {
		if (!isChannelReady()) {
			return null;
		}

		String ecResult = channel.requestData(CommandCodes.CMD_SEND_DATA + data);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult;
		} else {
			return null;
		}

	}

	/**
	 * No connection check. The sector index is written as hex padded to 8 digits, so 26 gives
	 * "0000001a".
	 */
	public String writeSectorData(String key, String cmdType, int sectorIdx) {
		StringBuffer sb = new StringBuffer();
		sb.append("0160" + "00" + key + cmdType);
		String sectorHex = Integer.toHexString(sectorIdx);
		StringBuffer padding = new StringBuffer();
		for (int i = 0; i < 8 - sectorHex.length(); i++) {
			padding.append("0");
		}
		sb.append(padding.append(sectorHex).toString());

		String ecResult = transmit(sb.toString().trim());

		return ecResult;
	}

	/**
	 * Makes no permission check and no connection check, unlike printBitmapWithCheck.
	 */
	public void printBitmap(Bitmap bitmap) {
		channel.setReady(true);
		sendRasterImage(bitmap);
		channel.setReady(false);
	}

	public void setPrintLock(boolean lock){
		channel.sendWithParam("1b61", "type_80");
		channel.sendWithParam("1b88", "type_80");
	}

	/**
	 * The 1b63 argument is a bit sum of bold 1, double height 2 and double width 4, so bold with
	 * double width sends 05. With all three false, only the 1b61 prefix goes out.
	 */
	public void setPrintMode(boolean Bold, boolean doubleHeight, boolean doubleWidth){
		channel.sendWithParam("1b61", "type_80");
		if(Bold && !doubleHeight && !doubleWidth){
			channel.sendWithParam("1b6301", "type_80");
		}
		else if(!Bold && doubleHeight && !doubleWidth){
			channel.sendWithParam("1b6302", "type_80");
		}
		else if(!Bold && !doubleHeight && doubleWidth){
			channel.sendWithParam("1b6304", "type_80");
		}
		else if(Bold && doubleHeight && !doubleWidth){
			channel.sendWithParam("1b6303", "type_80");
		}
		else if(Bold && !doubleHeight && doubleWidth){
			channel.sendWithParam("1b6305", "type_80");
		}
		else if(!Bold && doubleHeight && doubleWidth){
			channel.sendWithParam("1b6306", "type_80");
		}
		else if(Bold && doubleHeight && doubleWidth){
			channel.sendWithParam("1b6307", "type_80");
		}

	}

	//权限校验后发送原始打印数据
	public void sendRawBytes(byte[] dataSend){
		// After the permission check, the bytes go as hex in one transmit.
		if (!isChannelReady()) {
			return;
		}
		if (checkAttemptAllowed()) {
			channel.setReady(true);
			transmit(HexUtil.bytesToHex(dataSend));
			channel.setReady(false);
		}
	}

	/**
	 * The only accepted pairs are (0,0), (0,1) and (1,1); anything else throws before sending.
	 */
	public boolean setFontSize(int fontLib, int fontSize) {
		if (!isChannelReady()) {
			return false;
		}
		if (fontLib < 0 || fontLib > 1 || fontSize < 0 || fontSize > 1) {
			throw new IllegalArgumentException("Parameters is unvailable!");
		}
		if (fontLib > fontSize) {
			throw new IllegalArgumentException("Parameters is unvailable!");
		}
		String ecResult = channel.requestData(CommandCodes.CMD_FONT_SIZE + toHex2(fontLib) + toHex2(fontSize));
		if (ecResult == null) {
			return false;
		} else {
			if (ecResult.startsWith("00")) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * keyType and sectorIdx each go as two bytes, high byte first, followed by key and data.
	 */
	public boolean writeBlockWithValue2(int keyType, int sectorIdx, String key,
			String hexData) {
		if (!isChannelReady()) {
			return false;
		}

		String ecResult = channel.requestData(CommandCodes.CMD_WRITE_BLOCK_VALUE + "00" + toHex2(keyType / 256) + toHex2(keyType % 256)
				+ toHex2(sectorIdx / 256) + toHex2(sectorIdx % 256) + key
				+ hexData);
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends the enum's ordinal as one byte.
	 */
	public boolean sendCardKeyCommand(KeyScheme scheme) {
		if (!isChannelReady()) {
			return false;
		}

		String ecResult = channel.requestData(CommandCodes.CMD_KEY_SCHEME + toHex2(scheme.ordinal()));
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The block number is sent twice, followed by the value as 4 little-endian bytes: block 9 with
	 * value 300 gives "0909" then "2c010000".
	 */
	public boolean writeBlockWithValue(String block, int value) {
		if (!isChannelReady()) {
			return false;
		}

		int sectorNum = Integer.parseInt(sectorIndex, 16);
		int blockOffset = Integer.parseInt(block, 16);
		int blockNum = sectorNum * 4 + blockOffset;
		String ecResult = transmit(CommandCodes.CMD_M1_WRITE_VALUE + toHex2(blockNum) + toHex2(blockNum) + toLittleEndianHex(value));
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Success requires bytes 0 and 2 of the reply to be zero, the same rule used by most key and
	 * EMV setters below.
	 */
	public boolean sendKeyPair(String first, String second) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_KEY_PAIR + first + second);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	public boolean createAid(String aid, String aidLength, int flag, String data) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_CREATE_AID + aid + aidLength + toHex2(flag) + data);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		}
		return false;
	}

	/**
	 * Builds two inputs for MacUtil.getKBCV. keyData joins gInfo, gIndex, gSourceKeyLen and
	 * gSourceLen. keyBlock holds the key type byte, the key, 8 zero bytes unless keyType is 24,
	 * the needMac byte, a 4-byte check, and then initDataValue when gSourceKeyLen is "07" or 10
	 * zero bytes otherwise. The command carries keyData's fields plus the computed value, and data
	 * is used only in the computation.
	 */
	public boolean verifyKbcv(String data, String gInfo, int gIndex,
			String gSourceKeyLen, int gSourceLen, int keyType, String key,
			int needMac, String initDataValue) {
		if (!isChannelReady()) {
			return false;
		}

		StringBuffer sb = new StringBuffer();
		sb.append(CommandCodes.CMD_KBCV);
		sb.append(gInfo);
		sb.append(toHex2(gIndex));
		sb.append(gSourceKeyLen);
		sb.append(toHex2(gSourceLen));
		String keyData = gInfo + toHex2(gIndex) + gSourceKeyLen + toHex2(gSourceLen);
		String keyBlock = toHex2(keyType) + key;
		if(keyType != 24) {
			keyBlock += "0000000000000000";
		}
		keyBlock += toHex2(needMac);
		try {
			// The check is the first 8 hex digits of a fixed block encrypted with key; if
			// encryption throws, the check is left out and keyBlock is shorter.
			if (needMac != 0) {
				String sendMac = CryptoUtil.encrypt("0000000000000000", key);
				keyBlock += sendMac.substring(0, 8);
			} else {
				keyBlock += "00000000";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(gSourceKeyLen.equals("07")) {
			keyBlock += initDataValue;
		} else {
			keyBlock += "0000000000000000";
			keyBlock += "0000";
		}

		byte[] dataByte = HexUtil.hexToBytes(data);
		byte[] keyDataByte = HexUtil.hexToBytes(keyData);
		byte[] keyBlockByte = HexUtil.hexToBytes(keyBlock);
		byte[] kcv = MacUtil.getKBCV(dataByte, keyDataByte, keyBlockByte);
		sb.append(HexUtil.bytesToHex(kcv));

		String ecResult = transmit(sb.toString());
		if (ecResult != null && ecResult.startsWith("00")) {
			return true;
		} else {
			return false;
		}
	}

	public boolean verifyHashedData(String PIN, String slot,
			String timeoutChars) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_HASHED_DATA + PIN + slot + timeoutChars);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setEmvParam(String position, String datatype, String fix,
			String emvParamlist) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_EMV_PARAM + position + datatype + fix + emvParamlist);
		if(ecResult == null){
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setEmvConfig(String configlength, String posEncryption, String clearPinLength,
								String emvECFlag, String config) {

		if (!isChannelReady()) {
			return false;
		}

		// A "00" byte is inserted between emvECFlag and config.
		String ecResult = channel.requestData(CommandCodes.CMD_EMV_CONFIG + configlength + posEncryption + clearPinLength +
				emvECFlag + "00" + config);
		if(ecResult == null){
			return false;
		}

		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setEmvLimit(String count, String eachFixedLength, String index, String floorLimit,
							   String triggerLimit, String CVMLimit) {

		if (!isChannelReady()) {
			return false;
		}

		String ecResult = channel.requestData(CommandCodes.CMD_EMV_LIMIT + count + eachFixedLength + index + floorLimit + triggerLimit + CVMLimit);
		if(ecResult == null){
			return false;
		}

		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	public String readPan() {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_READ_PAN);
	}

	public boolean writeSetting(String value) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_WRITE_SETTING + value);
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	/**
	 * No connection check. group must be 1–5 and index 1–16; index 16 goes as "10" and smaller
	 * values get a leading zero. Only a reply of exactly "00" counts.
	 */
	public Boolean setKeySlot(int group, int index) {
		if (group <= 5 && group >= 1 && index <= 16 && index >= 1) {
			String groupHex = "0" + Integer.toHexString(group);
			String indexHex = index >= 16 ? Integer.toHexString(index) : "0" + Integer.toHexString(index);
			String ecResult = channel.requestData("220c" + groupHex + indexHex);
			if (ecResult != null && ecResult.equals("00")) {
				return true;
			}
		}
		return false;
	}

	public String readEmvCardData() {
		String result = readCardNumberByIndex(cardSlot);
		// Powers cardSlot. A null reply, or one starting with "ff" or "32", is returned as it is
		// without running EMV.
		if (result != null && !result.startsWith("ff") && !result.startsWith("32")) {
			result = null;
			CardEvent params = new CardEvent();
			params.setTransactionType((byte) 5);
			params.setForceOnline(true);
			params.setMerchantName("4368696E61");
			params.setMerchantCategoryCode("0001");
			params.setMerchantId("313233343536373839303132333435");
			params.setTerminalId("3132333435363738");
			params.setTerminalType((byte) 34);
			params.setTerminalCapabilities("E0F8C8");
			params.setAdditionalCapabilities("F00000A001");
			params.setPosEntryMode((byte) 2);
			params.setCountryCode("0840");
			params.setCurrencyCode("0840");
			params.setCurrencyExponent((byte) 0);
			params.setIfdSerial("3838383838383838");
			params.setAmount(8000000);
			params.setOtherAmount(0);
			Date date = new Date();
			// The date and time come from the current clock, formatted with the default locale.
			params.setTransDate(new SimpleDateFormat("yyMMdd").format(date));
			params.setTransTime(new SimpleDateFormat("HHmmss").format(date));
			loadMastercardAids(params);
			loadVisaAids(params);
			channel.loadEmvParams(params);
			channel.startEmv();
			// result is set only when runEmv returns 0, and stopEmv runs in both cases.
			if (channel.runEmv() == 0) {
				result = channel.getTLVDataByTag(90);
			}
			channel.stopEmv();
		}
		return result;
	}

	@Deprecated
	public String sendApduStringLegacy(int mode, int slot, String hexData) {
		return stripStatusPrefix(channel.requestData(CommandCodes.CMD_APDU_STRING + buildPrefixedData(mode, slot, hexData)));
	}

	/**
	 * Uses fixed slot 5 and mode 0, with no connection check.
	 */
	public String sendCardSlotApdu(ResponseBuffer apdu) {
		return stripStatusPrefix(channel.requestData(CommandCodes.CMD_CARD_SLOT_APDU + buildApduHex(0, 5, apdu)));
	}

	/**
	 * On success, returns the reply after its first 3 bytes.
	 */
	public String readKeyData(String first, String second) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_KEY_DATA + first + second);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(6);
		}
		return null;
	}

	/**
	 * fifth is sent before fourth.
	 */
	public String requestPinBlock(String first, String second, String third, String fourth, String fifth) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PIN_REQUEST + first + second + third + fifth + fourth);
		if (ecResult == null) {
			return null;
		}
		if (ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public void printBitmapWithCheck(Bitmap bitmap) {
		if (!isChannelReady()) {
			return;
		}
		if (checkAttemptAllowed()) {
			channel.setReady(true);
			sendRasterImageFast(bitmap);
			channel.setReady(false);
		}
	}

	/**
	 * Accepts types 0–2 only; others throw.
	 */
	public boolean setPrintType(int type) {
		if (!isChannelReady()) {
			return false;
		}
		if (type < 0 || type > 2) {
			throw new IllegalArgumentException("Type should between at 0 and 2!");
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PRINT_TYPE + toHex2(type));
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	/**
	 * Loads the master key first. The check value is the first 8 hex digits of zeroKey encrypted
	 * with workKey, and the work key is encrypted with masterKey. loadWorkKeyWithIndex accepts 24
	 * or 40 characters, so a 32-digit work key gives 32 + 8 = 40. An encryption failure is
	 * swallowed and leads to false.
	 */
	public boolean loadWorkKey(int keyIndex, int workIndex, String masterKey, String workKey) {
		String checkValue = "";
		if (loadMasterKey(keyIndex, masterKey)) {
			String encryptedKey = "";
			try {
				String keyCheck = CryptoUtil.encrypt(zeroKey, workKey);
				encryptedKey = CryptoUtil.encrypt(workKey, masterKey);
				if (keyCheck != null && keyCheck.length() > 8) {
					checkValue = keyCheck.substring(0, 8);
				}
			} catch (Exception e) {
			}
			if (encryptedKey != null && !encryptedKey.isEmpty() && checkValue.length() == 8) {
				return loadWorkKeyWithIndex(keyIndex, workIndex, encryptedKey + checkValue);
			}
		}
		return false;
	}

	public boolean writeKeyByIndex(int index, String key) {
		if (index <= 39 && index >= 0 && key != null && key.matches("^[A-Fa-f0-9]{32}")) {
			// 16384 is 0x4000, so index 5 gives "4005", which is sent low byte first as "0540".
			// The key must be exactly 32 hex digits.
			String indexHex = toHex2(index + 16384);
			// 索引按低字节在前发送
			String ecResult = transmit("2007" + indexHex.substring(2, indexHex.length()) + indexHex.substring(0, 2) + key);
			if (ecResult != null && ecResult.startsWith("00")) {
				return true;
			}
		}
		return false;
	}

	public boolean sendKeyIndex(String index) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_KEY_INDEX + index);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	/**
	 * Same frame as writeBlockWithValue, under a different command.
	 */
	public boolean updateBlockValue(String block, int value) {
		if (!isChannelReady()) {
			return false;
		}
		int blockNum = Integer.parseInt(sectorIndex, 16) * 4 + Integer.parseInt(block, 16);
		String ecResult = transmit(CommandCodes.CMD_M1_UPDATE_VALUE + toHex2(blockNum) + toHex2(blockNum) + toLittleEndianHex(value));
		return ecResult != null && ecResult.startsWith("00");
	}

	public boolean setCardAuth(String authPwdLength, String eachPwdLength, String authPwd) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_CARD_AUTH + authPwdLength
				+ eachPwdLength + authPwd);
		if(ecResult == null){
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	public boolean setDeviceKey(String tmkIndex, String checkMethod,
			String keyLength, String keyData) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_DEVICE_KEY + tmkIndex
				+ checkMethod + keyLength + keyData);
		if(ecResult == null){
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * No connection check; only a reply of exactly "00" counts.
	 */
	public boolean writeKeyGroup(String first, String second, String third, String fourth, String fifth, String sixth) {
		String ecResult = transmit("240001" + first + second + third + fourth + fifth + sixth);
		return ecResult != null && ecResult.equals("00");
	}

	/**
	 * Success is a reply starting with "1b30".
	 */
	public boolean switchPrinterState(boolean on) {
		channel.sendWithParam("1b61", "type_80");
		if (on) {
			String ecResult = channel.requestDataWithParam("1b78", "type_80");
			if (ecResult != null && ecResult.startsWith("1b30")) {
				return true;
			}
		} else {
			String ecResult = channel.requestDataWithParam("1b79", "type_80");
			if (ecResult != null && ecResult.startsWith("1b30")) {
				return true;
			}
		}
		return false;
	}

	public String readKeyStatus() {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_KEY_STATUS);
	}

	/**
	 * Only "06" and "05" map to commands; any other mode returns false without sending.
	 */
	public boolean setReaderMode(String readerMode) {
		if (!isChannelReady()) {
			return false;
		}
		String command;
		if (readerMode.equals(cmdTypeSix)) {
			command = CommandCodes.CMD_READER_MODE_SIX;
		} else {
			if (!readerMode.equals(cmdTypeFive)) {
				return false;
			}
			command = CommandCodes.CMD_READER_MODE_FIVE;
		}
		String ecResult = transmit(command);
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	/**
	 * No connection check. Both values must be 0–3 and are sent as one hex digit after "0".
	 */
	public Boolean setPinMode(int mode, int subMode) {
		if (mode <= 3 && mode >= 0 && subMode <= 3 && subMode >= 0) {
			String modeHex = "0" + Integer.toHexString(mode);
			String subModeHex = "0" + Integer.toHexString(subMode);
			String ecResult = channel.requestData("220b" + modeHex + subModeHex);
			if (ecResult != null && ecResult.equals("00")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * No connection check. A null reply becomes the text "null" through string concatenation.
	 */
	public String readKeyCheckValue(int index) {
		if (index >= 0 && index <= 255) {
			return "" + transmit("200a" + toHex2(index) + "0001");
		}
		return null;
	}

	/**
	 * Same frame as requestPinBlock, but success is checked on bytes 0 and 2 and the reply is
	 * returned after its first byte.
	 */
	public String requestPinBlockChecked(String first, String second, String third, String fourth, String fifth) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PIN_REQUEST + first + second + third + fifth + fourth);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(2);
		}
		return null;
	}

	public boolean sendResetCommand() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_RESET + "00");
		return ecResult != null && ecResult.startsWith("00");
	}

	/**
	 * line must be 0–15 and mode 0–1, otherwise IllegalArgumentException is thrown; the text is
	 * sent as GBK hex.
	 */
	public boolean showText(int mode, int line, String text) {
		if (!isChannelReady()) {
			return false;
		}
		if (line < 0 || line > 15 || mode < 0 || mode > 1) {
			throw new IllegalArgumentException("Parameters is unvailable!");
		}
		boolean accepted;
		try {
			String ecResult = channel.requestData(CommandCodes.CMD_SHOW_TEXT + toHex2(line) + toHex2(mode)
					+ HexUtil.bytesToHex(text.getBytes("GBK")));
			if (ecResult == null) {
				return false;
			}
			accepted = ecResult.startsWith("00");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		if (accepted) {
			return true;
		}
		return false;
	}

	/**
	 * index must be 0–255 and the key 32 hex digits; "0010" is the fixed key length of 16 bytes.
	 */
	public boolean writeKey(int index, String key) {
		if (index <= 255 && index >= 0 && key != null && key.matches("^[A-Fa-f0-9]{32}")) {
			String ecResult = transmit("2007" + toHex2(index) + "0010" + key);
			if (ecResult != null && ecResult.startsWith("00")) {
				return true;
			}
		}
		return false;
	}

	public boolean removeKey(String index) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_REMOVE_KEY + index);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	/**
	 * Also sets sectorIndex for later block calls.
	 */
	public boolean authenticateM1Default(String sector, String password) {
		if (!isChannelReady()) {
			return false;
		}
		return selectM1Sector(cardTypeA, sector, password);
	}

	public boolean setTransKey(String first, String second, String third) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_TRANS_KEY + first + second + third);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	public boolean setTerminalParams(String first, String second, String third, String fourth) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_TERMINAL_PARAMS + first + second + third + fourth);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	/**
	 * Sends one of two fixed speed arguments; success is a reply starting with "1b30".
	 */
	public boolean setPrinterSpeed(boolean high) {
		channel.sendWithParam("1b61", "type_80");
		if (high) {
			String ecResult = channel.requestDataWithParam("1b62d2", "type_80");
			if (ecResult != null && ecResult.startsWith("1b30")) {
				return true;
			}
		} else {
			String ecResult = channel.requestDataWithParam("1b624b", "type_80");
			if (ecResult != null && ecResult.startsWith("1b30")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns only the byte that follows the status.
	 */
	public String readModeCode() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = transmit(CommandCodes.CMD_MODE_CODE);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2, 4);
		}
		return null;
	}

	/**
	 * index must be 0–20 and the key 16 or 32 hex digits; only a reply of exactly "00" counts.
	 */
	public Boolean loadMasterKey(int index, String key) {
		if (index <= 20 && index >= 0 && key != null && (key.length() == 32 || key.length() == 16) && key.length() % 2 == 0) {
			String indexHex = toHexByte(index);
			String ecResult = channel.requestData("2201" + indexHex + key);
			if (ecResult != null && ecResult.equals("00")) {
				return true;
			}
		}
		return false;
	}

	public String readBalanceValue(int slot) {
		if (!isChannelReady()) {
			return null;
		}
		return stripStatusPrefix(transmit(CommandCodes.CMD_READ_BALANCE + toHex2(slot)));
	}

	/**
	 * offset and length each go as two bytes, high byte first: offset 300 with length 16 gives
	 * "012c0010".
	 */
	public String readFileData(int offset, int length) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_FILE + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256));
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	/**
	 * Requires keyIndex 1–20, a non-negative mode and even-length data. The byte count goes as two
	 * bytes, and the result is upper-cased.
	 */
	public String calculateMacWithKey(int keyIndex, int mode, String data) {
		if (isChannelReady() && data != null && data.length() % 2 == 0 && keyIndex <= 20 && keyIndex >= 1) {
			if (mode < 0) {
				return null;
			}
			int length = data.length() / 2 / 256;
			int remainder = data.length() / 2 % 256;
			String ecResult = transmit("2211" + toHex2(keyIndex) + toHex2(mode) + toHex2(length) + toHex2(remainder) + data);
			if (ecResult != null && ecResult.startsWith("00")) {
				return ecResult.substring(2).toUpperCase();
			}
		}
		return null;
	}

	/**
	 * Uses the same bytes 0 and 2 check as sendKeyPair; the payload starts after the first 3
	 * bytes.
	 */
	public String requestKeyValue(String data) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_KEY_VALUE + data);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(6);
		}
		return null;
	}

	public String authenticateM1KeyA(String password, String block) {
		if (!isChannelReady()) {
			return null;
		}
		return authenticateM1(cardTypeA, keyTypeA, password, block);
	}

	public String encryptData(String first, String second, String third) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_ENCRYPT_DATA + first + second + third);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(6);
		}
		return null;
	}

	/**
	 * True when the reply starts with "1b79".
	 */
	public boolean checkPrinterPaper() {
		channel.sendWithParam("1b61", "type_80");
		String ecResult = channel.requestDataWithParam("1b65", "type_80");
		return ecResult != null && ecResult.startsWith("1b79");
	}

	public boolean setKeyParams(String first, String second, String third, String fourth) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_KEY_PARAMS + first + second + third + fourth);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	public boolean setTerminalData(String classCodeLength, String classCode,
			String merchantCodeLength, String merchantCode,
			String terminalCode) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_TERMINAL_DATA
				+ classCodeLength + classCode + merchantCodeLength
				+ merchantCode + terminalCode);
		if(ecResult == null){
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Challenge and response: the reply to "0c20" loses its first two characters, is encrypted
	 * with a fixed key and sent after "0c21". Only a reply of exactly "00" counts, and exceptions
	 * give false.
	 */
	public Boolean verifyDevice() {
		String challenge = channel.requestData("0c20");
		String challengeData = challenge != null ? challenge.substring(2) : "";
		try {
			String response = CryptoUtil.encrypt(challengeData, "REPLACE_WITH_DEVICE_KEY");
			if (response != null) {
				String ecResult = channel.requestData("0c21" + response);
				if (ecResult != null && ecResult.equals("00")) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Both indexes must be 0–20 and the key 24 or 40 hex characters.
	 */
	public Boolean loadWorkKeyWithIndex(int masterIndex, int workIndex, String key) {
		if (masterIndex <= 20 && masterIndex >= 0 && key != null && (key.length() == 40 || key.length() == 24) && key.length() % 2 == 0 && workIndex <= 20
				&& workIndex >= 0) {
			String masterHex = toHexByte(masterIndex);
			String workHex = toHexByte(workIndex);
			String ecResult = channel.requestData("2202" + masterHex + workHex + key);
			if (ecResult != null && ecResult.equals("00")) {
				return true;
			}
		}
		return false;
	}

	public String readPinResult() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PIN_RESULT);
		if (ecResult == null) {
			return null;
		}
		if (ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String readDeviceInfo(int type) {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_DEVICE_INFO + toHex2(type));
	}

	public String readRecordData(int offset, int length) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_RECORD + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256));
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	/**
	 * Takes the 12 digits before the last digit of a number of 16 or more digits; a shorter or
	 * null number sends an empty PAN with length 0.
	 */
	public String startPinInput(int timeout, String cardNo) {
		if (!isChannelReady()) {
			return null;
		}
		String panPart;
		int panLength;
		if (cardNo != null && cardNo.length() >= 16) {
			panPart = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
			panLength = 12;
		} else {
			panPart = "";
			panLength = 0;
		}
		if (!panPart.equals("")) {
			// 每个数字前插入3，转为ASCII的16进制
			String expanded = panPart.replaceAll("", "$03");
			// Replacing every empty match with "3" puts a 3 before each digit and one after the
			// last, which is then cut: "45" becomes "34353" and then "3435".
			panPart = expanded.substring(0, expanded.length() - 1);
		}
		// The timeout goes as one hex byte, and panLength 12 goes as "0c".
		return transmit(CommandCodes.CMD_PIN_INPUT + "01" + toHex2(timeout) + "00" + "30"
				+ toHex2(panLength) + panPart);
	}

	public String readAidData(String aid) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_AID_DATA + aid);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(6);
		}
		return null;
	}

	/**
	 * Data is right-padded with "0" or truncated to 32 hex digits (16 bytes), and the block is
	 * addressed as sector × 4 + block.
	 */
	public String writeM1Block(String block, String data) {
		if (isChannelReady() && data != null && !data.equals("")) {
			int length = data.length();
			int i = 0;
			if (length < 32) {
				int padCount = 32 - length;
				for (; i < padCount; i++) {
					data = data + "0";
				}
			} else if (length > 32) {
				data = data.substring(0, 32);
			}
			int blockNum = Integer.parseInt(sectorIndex, 16) * 4 + Integer.parseInt(block, 16);
			return stripStatusPrefix(channel.requestData(CommandCodes.CMD_M1_WRITE_BLOCK + toHex2(blockNum) + data));
		}
		return null;
	}

	/**
	 * Checks the card type, the key type and a 12-digit key, then activates the card, ignoring
	 * that reply, before authenticating.
	 */
	public String authenticateM1(String m1CardType, String keyType, String password, String block) {
		if (!isChannelReady()) {
			return null;
		}
		if (!m1CardType.equals(cardTypeA) && !m1CardType.equals(cardTypeB) && !m1CardType.equals(cardTypeC)) {
			throw new IllegalArgumentException("M1 card type error");
		}
		if (!keyType.equals(keyTypeA) && !keyType.equals(keyTypeB)) {
			throw new IllegalArgumentException("M1 key type error");
		}
		if (password.length() != 12) {
			throw new IllegalArgumentException("M1 pass length error");
		}
		activateM1Card(m1CardType);
		return stripStatusPrefix(channel.requestData(CommandCodes.CMD_M1_AUTH + block + keyType + password));
	}

	/**
	 * Makes the same checks as authenticateM1, but sends uid and does not activate the card first.
	 */
	public String authenticateM1WithUid(String m1CardType, String keyType, String password, String block, String uid) {
		if (!isChannelReady()) {
			return null;
		}
		if (!m1CardType.equals(cardTypeA) && !m1CardType.equals(cardTypeB) && !m1CardType.equals(cardTypeC)) {
			throw new IllegalArgumentException("M1 card type error");
		}
		if (!keyType.equals(keyTypeA) && !keyType.equals(keyTypeB)) {
			throw new IllegalArgumentException("M1 key type error");
		}
		if (password.length() != 12) {
			throw new IllegalArgumentException("M1 pass length error");
		}
		return stripStatusPrefix(channel.requestData(CommandCodes.CMD_M1_AUTH_UID + block + keyType + password + uid));
	}

	/**
	 * third is sent before second.
	 */
	public boolean setKeyCheck(String first, String second, String third) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_KEY_CHECK + first + third + second);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	public boolean isDukptReady() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_DUKPT_READY);
		return ecResult != null && ecResult.startsWith("00");
	}

	public String readRecordBlock(int offset, int length) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_RECORD_BLOCK + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256));
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String readKeyInfo(String index) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_KEY_INFO + index);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(6);
		}
		return null;
	}

	public void printTextCharset(String text, String charset) {
		if (!isChannelReady()) {
			return;
		}
		if (text == null || text.equals("")) {
			throw new IllegalArgumentException("Print data is null!");
		}
		channel.setReady(true);
		sendChunked(formatPrintTextCharset(text, charset));
		channel.setReady(false);
	}

	public boolean isPrinterIdle() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PRINTER_IDLE);
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	public boolean setPrintGray(int pixel) {
		if (!isChannelReady()) {
			return false;
		}
		if (pixel < 0 || pixel > 255) {
			throw new IllegalArgumentException("Pixel must between at 0 and 255!");
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PRINT_GRAY + toHex2(pixel));
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	public boolean writeFileData(int offset, int length, String data) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_WRITE_FILE + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256) + data);
		return ecResult != null && ecResult.startsWith("00");
	}

	/**
	 * sectorIndex is stored before sending, so later block calls use it even when this
	 * authentication fails. The sector's first block is sent: "0f" gives 60, which goes as "3c".
	 */
	public boolean selectM1Sector(String m1CardType, String sector, String password) {
		if (!isChannelReady()) {
			return false;
		}
		this.sectorIndex = sector;
		int blockNum = Integer.parseInt(sector, 16) * 4;
		String ecResult = channel.requestData(CommandCodes.CMD_M1_SELECT_SECTOR + m1CardType + toHex2(blockNum) + password);
		return ecResult != null && ecResult.startsWith("00");
	}

	public boolean updateKeyGroup(String first, String second, String third, String fourth) {
		String ecResult = transmit("240101" + first + second + third + fourth);
		return ecResult != null && ecResult.equals("00");
	}

	public boolean setM1Value(String first, String second, String third, String fourth, String fifth) {
		String ecResult = transmit(CommandCodes.CMD_M1_VALUE + first + second + third + fourth + fifth);
		return ecResult != null && ecResult.startsWith("00");
	}

	/**
	 * Only replies starting with "01" are returned, and they are returned whole.
	 */
	public String readSwitchState() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = transmit(CommandCodes.CMD_SWITCH_STATE);
		if (ecResult != null && ecResult.startsWith("01")) {
			return ecResult;
		}
		return null;
	}

	/**
	 * A reply that does not start with "00" returns its status byte instead of null.
	 */
	public String readPrinterState() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_PRINTER_STATE);
		if (ecResult == null) {
			return null;
		}
		if (ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return ecResult.substring(0, 2);
	}

	/**
	 * Index "00" uses the command without an index; any non-null reply is returned, status
	 * included.
	 */
	public String writeLabel(String index, String text) {
		if (isChannelReady() && !index.equals("") && !text.equals("")) {
			String ecResult = transmit(index.equals("00") ? CommandCodes.CMD_WRITE_LABEL + HexUtil.stringToHex(text)
					: CommandCodes.CMD_WRITE_LABEL_INDEX + index + HexUtil.stringToHex(text));
			if (ecResult != null) {
				return ecResult;
			}
		}
		return null;
	}

	public String authenticateM1KeyAWithUid(String password, String block, String uid) {
		if (!isChannelReady()) {
			return null;
		}
		return authenticateM1WithUid(cardTypeA, keyTypeA, password, block, uid);
	}

	/**
	 * index must be 0–10 and is sent as the third APDU byte before "c4". After sendApdu's
	 * stripping, the reply must start with "00" and end with "9000", and its first 4 characters
	 * are dropped before parseCashRecord.
	 */
	public HashMap<String, String> readCashRecord(int index) {
		if (index >= 0 && index <= 10) {
			int slot = cardSlot;
			if (!isChannelReady()) {
				return null;
			}
			try {
				String ecResult = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00b2" + toHexByte(index) + "c4"), (short) 0, new byte[512], (short) 0));
				if (ecResult != null && ecResult.startsWith("00") && ecResult.endsWith("9000")) {
					return parseCashRecord(ecResult.substring(4));
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	public boolean writeRecordData(int offset, int length, String data) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_WRITE_RECORD + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256) + data);
		return ecResult != null && ecResult.startsWith("00");
	}

	/**
	 * The AID must be exactly 6 characters, otherwise IllegalArgumentException is thrown.
	 */
	public boolean selectAid(String aid) {
		if (!isChannelReady()) {
			return false;
		}
		if (aid == null || aid.length() != 6) {
			throw new IllegalArgumentException("AID length is error,must be 6 digits.");
		}
		String ecResult = channel.requestData(CommandCodes.CMD_SELECT_AID + aid);
		if (ecResult == null) {
			return false;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		return bytes[0] == 0x00 && bytes[2] == 0x00;
	}

	public String readContactlessCardNumber() {
		return readCardNumberFromSlot(cardSlot);
	}

	public String readTerminalInfo() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_TERMINAL_INFO);
		if (ecResult == null) {
			return null;
		}
		if (ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	/**
	 * Sends the power-on command for slot and strips the leading "00"; several card flows call
	 * this first.
	 */
	public String readCardNumberByIndex(int slot) {
		if (!isChannelReady()) {
			return null;
		}
		return stripStatusPrefix(transmit(CommandCodes.CMD_POWER_ON_CARD + toHex2(slot)));
	}

	public String decryptData(String data) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_DECRYPT_DATA + data);
		if (ecResult == null) {
			return null;
		}
		byte[] bytes = HexUtil.hexToBytes(ecResult);
		if (bytes[0] == 0x00 && bytes[2] == 0x00) {
			return ecResult.substring(6);
		}
		return null;
	}

	public boolean writeRecordBlock(int offset, int length, String data) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_WRITE_RECORD_BLOCK + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256) + data);
		return ecResult != null && ecResult.startsWith("00");
	}

	public boolean writeLabelChecked(String index, String text) {
		if (isChannelReady() && !index.equals("") && !text.equals("")) {
			String ecResult = transmit(index.equals("00") ? CommandCodes.CMD_WRITE_LABEL_CHECKED + HexUtil.stringToHex(text)
					: CommandCodes.CMD_WRITE_LABEL_CHECKED_INDEX + index + HexUtil.stringToHex(text));
			if (ecResult != null && ecResult.startsWith("00")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "0A" is inserted after first and after second.
	 */
	public boolean transferM1Value(String first, String second, String third) {
		if (!isChannelReady()) {
			return false;
		}
		return setM1Value(first, "0A", second, "0A", third);
	}

	/**
	 * Clears only the shared reference; this object keeps its channel.
	 */
	public void releaseInstance() {
		instance = null;
	}

	/**
	 * Serves the parsed field only while parsed is true, otherwise "".
	 */
	public String getBalanceData() {
		if (parsed) {
			return balanceData;
		}
		return "";
	}

	public String readCardData(String data) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_CARD_DATA + data);
		if (ecResult == null) {
			return null;
		}
		if (ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String requestKeyCheck(String first, String second) {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = transmit(CommandCodes.CMD_KEY_CHECK_REQUEST + first + second);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public boolean writeFileRecord(int offset, int length, String data) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_WRITE_FILE_RECORD + "00" + toHex2(offset / 256) + toHex2(offset % 256)
				+ toHex2(length / 256) + toHex2(length % 256) + data);
		return ecResult != null && ecResult.startsWith("00");
	}

	/**
	 * Type "01" sends without the index and "08" sends with it; any other type returns false
	 * without sending. The check is the first 8 hex digits of a fixed block encrypted with key.
	 */
	public boolean loadKeyWithCheck(String type, String index, String key) {
		try {
			String checkValue = CryptoUtil.encrypt("0000000000000000", key);
			String command;
			String ecResult;
			if (type.equals(sigTypeOne)) {
				command = CommandCodes.CMD_LOAD_KEY + type + key + checkValue.substring(0, 8);
				ecResult = transmit(command);
			} else if (!type.equals(cmdTypeEight)) {
				ecResult = "";
			} else {
				command = CommandCodes.CMD_LOAD_KEY + type + index + key + checkValue.substring(0, 8);
				ecResult = transmit(command);
			}
			return ecResult != null && ecResult.startsWith("00");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public String readSecurityState() {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_SECURITY_STATE);
	}

	/**
	 * Returns the raw length minus 2 when it is above 2: "0a" gives 8, and "02" stays 2.
	 */
	public int getBalanceLength() {
		if (!parsed) {
			return 0;
		}
		int length = Integer.parseInt(lengthField1, 16);
		return length > 2 ? length - 2 : length;
	}

	public String sendApduStringDefault(String hexData) {
		return sendApduString(defaultSlot, hexData);
	}

	/**
	 * Sends only when at least one track is non-empty and every check passes: lengths up to 76, 37
	 * and 104; track 1 characters in 0x20–0x5f; tracks 2 and 3 limited to digits, =, >, < and :.
	 * Any failed check returns silently.
	 */
	public void writeMagneticCard(String track1Data, String track2Data, String track3Data) {
		if (track1Data != null || track2Data != null || track3Data != null) {
			if ((track1Data != null && !track1Data.equals("")) || (track2Data != null && !track2Data.equals("")) || (track3Data != null && !track3Data.equals(""))) {
				if (track1Data != null && track1Data.length() > 76) {
					return;
				}
				if (track2Data != null && track2Data.length() > 37) {
					return;
				}
				if (track3Data != null && track3Data.length() > 104) {
					return;
				}
				if (track1Data != null && track1Data.length() > 0) {
					int minChar = Integer.parseInt("20", 16);
					int maxChar = Integer.parseInt("5f", 16);
					for (int i = 0; i < track1Data.length(); i++) {
						char charAt = track1Data.charAt(i);
						if (charAt < minChar || charAt > maxChar) {
							return;
						}
					}
				}
				if (track2Data != null && track2Data.length() > 0 && !track2Data.matches("[\\d=><:]+")) {
					return;
				}
				if (track3Data != null && track3Data.length() > 0 && !track3Data.matches("[\\d=><:]+")) {
					return;
				}
				channel.sendWithParam("1b61", "type_80");
				// Frame: a start sequence, then each track after its own marker (1b01, 1b02,
				// 1b03), with an empty track leaving only its marker, and "3f1c" at the end.
				String data = "1b731b01" + (track1Data != null && !track1Data.isEmpty() ? HexUtil.stringToHex(track1Data) : "") + "1b02"
						+ (track2Data != null && !track2Data.isEmpty() ? HexUtil.stringToHex(track2Data) : "") + "1b03"
						+ (track3Data != null && !track3Data.isEmpty() ? HexUtil.stringToHex(track3Data) : "") + "3f1c";
				channel.sendWithParam("1b77" + data, "type_80");
				return;
			}
		}
	}

	public boolean setDeviceParam(String first, String second) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_DEVICE_PARAM + first + second);
		return ecResult != null && ecResult.startsWith("00");
	}

	public boolean isKeyLoaded() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_KEY_LOADED);
		return ecResult != null && ecResult.startsWith("00");
	}

	public String getExtraData() {
		if (parsed) {
			return extraData;
		}
		return "";
	}

	/**
	 * Plain pass-through with no connection check; most methods reach the channel either here or
	 * through channel.requestData directly.
	 */
	public String transmit(String command) {
		return channel.requestData(command);
	}

	/**
	 * Uses the same PAN part as startPinInput, but here the PAN part and data are hex-encoded
	 * together as text and followed by "00".
	 */
	public String requestPinWithPan(String cardNo, String data) {
		if (!isChannelReady()) {
			return null;
		}
		String panPart;
		int panLength;
		if (cardNo != null && cardNo.length() >= 16) {
			panPart = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
			panLength = 12;
		} else {
			panLength = 0;
			panPart = "";
		}
		String ecResult = transmit(CommandCodes.CMD_PIN_WITH_PAN + toHex2(panLength)
				+ HexUtil.stringToHex(panPart + data) + "00");
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String readHardwareVersion() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = transmit(CommandCodes.CMD_HARDWARE_VERSION);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	/**
	 * Applies the same rule as getBalanceLength to lengthField2.
	 */
	public int getExtraLength() {
		if (!parsed) {
			return 0;
		}
		int length = Integer.parseInt(lengthField2, 16);
		return length > 2 ? length - 2 : length;
	}

	/**
	 * Writes a fixed 16-byte pattern to the block through writeM1Block.
	 */
	public String initM1Value(String block) {
		return writeM1Block(block, "00000000ffffffff0000000001fe01fe");
	}

	/**
	 * Sends block as given, with no sector offset and no padding.
	 */
	public boolean writeM1BlockRaw(String block, String data) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_M1_WRITE_BLOCK + block + data);
		return ecResult != null && ecResult.startsWith("00");
	}

	public String readFirmwareInfo() {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_FIRMWARE_INFO);
	}

	public String getTrailerData() {
		if (parsed) {
			return trailerData;
		}
		return "";
	}

	/**
	 * Unlike readM1Block, this returns the whole reply after "00".
	 */
	public String readM1BlockData(String block) {
		if (!isChannelReady()) {
			return null;
		}
		int blockNum = Integer.parseInt(sectorIndex, 16) * 4 + Integer.parseInt(block, 16);
		return stripStatusPrefix(channel.requestData(CommandCodes.CMD_M1_READ_BLOCK + toHex2(blockNum)));
	}

	public boolean writeParam(String first, String second) {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = transmit(CommandCodes.CMD_WRITE_PARAM + first + second);
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	public String readCompositeStatus() {
		if (!isChannelReady()) {
			return null;
		}
		return transmit(CommandCodes.CMD_COMPOSITE);
	}

	/**
	 * Applies the same rule as getBalanceLength to lengthField3.
	 */
	public int getTrailerLength() {
		if (!parsed) {
			return 0;
		}
		int length = Integer.parseInt(lengthField3, 16);
		return length > 2 ? length - 2 : length;
	}

	public String activateM1Card(String m1CardType) {
		if (!isChannelReady()) {
			return null;
		}
		return stripStatusPrefix(channel.requestData(CommandCodes.CMD_M1_ACTIVATE + m1CardType));
	}

	/**
	 * Type 30 goes as "1e".
	 */
	public String readDeviceInfoDefault() {
		return readDeviceInfo(30);
	}

	/**
	 * Converts the card field's hex to text.
	 */
	public String getCardNumberText() {
		if (parsed) {
			return HexUtil.hexToString(cardData);
		}
		return "";
	}

	/**
	 * "00" comes out of stripStatusPrefix for a reply of either "00" or "0000".
	 */
	public boolean setCardPasswordChecked(String hexData) {
		if (!isChannelReady()) {
			return false;
		}
		if ("00".equals(stripStatusPrefix(channel.requestData(CommandCodes.CMD_M1_PASSWORD + hexData)))) {
			return true;
		}
		return false;
	}

	public boolean isSecureMode() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData("0c04");
		return ecResult != null && ecResult.startsWith("00");
	}

	public String getVersionText() {
		if (parsed) {
			return HexUtil.hexToString(versionData);
		}
		return "";
	}

	public String setChargeParam(String data) {
		return transmit("016100" + data);
	}

	public boolean isTerminalReady() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_TERMINAL_READY);
		if (ecResult == null) {
			return false;
		}
		if (ecResult.startsWith("00")) {
			return true;
		}
		return false;
	}

	public String getAmountData() {
		if (parsed) {
			return amountData;
		}
		return "";
	}

	/**
	 * An unknown token sends nothing, but setReady is still switched on and off.
	 */
	public void setAlign(String align) {
		if (!isChannelReady()) {
			return;
		}
		channel.setReady(true);
		if (align.equals(printAlignLeft)) {
			channel.send("1b6100");
		} else if (align.equals(printAlignCenter)) {
			channel.send("1b6101");
		} else if (align.equals(printAlignRight)) {
			channel.send("1b6102");
		}
		channel.setReady(false);
	}

	/**
	 * The second command is sent on a new thread, so this method returns before that command
	 * completes.
	 */
	public void startPrinterReset() {
		channel.sendWithParam("1b61", "type_80");
		new Thread(new Runnable() {
			@Override
			public void run() {
				channel.sendWithParam("1b72", "type_80");
			}
		}).start();
	}

	public String getHeaderText() {
		if (parsed) {
			return HexUtil.hexToString(headerData);
		}
		return "";
	}

	public void setFont(String font) {
		if (!isChannelReady()) {
			return;
		}
		channel.setReady(true);
		if (font.equals(printFontDefault)) {
			channel.send("1b7480");
		} else if (font.equals(printFontNew)) {
			channel.send("1b7481");
		} else if (font.equals(printFontLatin)) {
			channel.send("1b740a");
		}
		channel.setReady(false);
	}

	/**
	 * Powers the default slot, then sends three APDUs, each of which must end in "9000".
	 * Characters 92–124 of the record (16 bytes) become text and leading zeros are dropped, so
	 * "00001234…" yields "1234…". A failure at any step gives "".
	 */
	public String readTransitCardNumber() {
		readCardStatus();
		String selectResult = sendApduStringDefault("00A4040008A00000017295000100");
		if (selectResult != null && selectResult.endsWith("9000")) {
			String fileResult = sendApduStringDefault("00A40200021001");
			if (fileResult != null && fileResult.endsWith("9000")) {
				String record = sendApduStringDefault("00B2010500");
				if (record != null && record.endsWith("9000")) {
					String digits = HexUtil.hexToString(record.substring(92, 124));
					int i = 0;
					// 去掉前导0
					while (i < digits.length() && Integer.parseInt(String.valueOf(digits.charAt(i))) <= 0) {
						i++;
					}
					return digits.substring(i);
				}
			}
		}
		return "";
	}

	public String getDateText() {
		if (parsed) {
			return HexUtil.hexToString(dateData);
		}
		return "";
	}

	public void setTextSize(String size) {
		if (!isChannelReady()) {
			return;
		}
		channel.setReady(true);
		if (size.equals(printTextNormal)) {
			channel.send("1d2100");
		} else if (size.equals(printTextDoubleHeight)) {
			channel.send("1d2101");
		} else if (size.equals(printTextDoubleWidth)) {
			channel.send("1d2110");
		} else if (size.equals(printTextDoubleSize)) {
			channel.send("1d2111");
		}
		channel.setReady(false);
	}

	/**
	 * Fields are cut from fixed offsets of the data reply; the name stays as hex while the others
	 * are converted to text. Any failed step leaves the map empty.
	 */
	public Map<String, String> readIdCardInfo() {
		Map<String, String> map = new HashMap<>();
		readCardStatus();
		String selectResult = sendApduStringDefault("00A4040010D158000001000000000000000000110000");
		if (selectResult != null && selectResult.endsWith("9000")) {
			String dataResult = sendApduStringDefault("00CA1100020000");
			if (dataResult != null && dataResult.endsWith("9000")) {
				String cardNo = HexUtil.hexToString(dataResult.substring(4, 28));
				String cardName = dataResult.substring(28, 68);
				String cardId = HexUtil.hexToString(dataResult.substring(68, 88));
				String birthDay = HexUtil.hexToString(dataResult.substring(90, 102));
				map.put("cardNo", cardNo);
				map.put("cardName", cardName);
				map.put("cardID", cardId);
				map.put("cardBirthDay", birthDay);
			}
		}
		return map;
	}

	public String readEmvData() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_EMV_DATA);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public void printTextChunked(String text) {
		if (!isChannelReady()) {
			return;
		}
		if (text == null || text.equals("")) {
			throw new IllegalArgumentException("Print data is null!");
		}
		channel.setReady(true);
		sendChunked(formatPrintText(text));
		channel.setReady(false);
	}

	public String readFirmwareVersion() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = transmit(CommandCodes.CMD_FIRMWARE_VERSION);
		if (ecResult == null) {
			return null;
		}
		if (ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String getCardType() {
		return cardType;
	}

	/**
	 * Needs 12 characters with at least one hex digit among them; only a reply of exactly "00"
	 * counts.
	 */
	public boolean setDeviceTime(String time) {
		if (!isChannelReady()) {
			return false;
		}
		return time != null && time.length() == 12 && containsHexChar(time) && "00".equals(channel.requestData("0601" + time));
	}

	/**
	 * Reads the binary info and the balance on cardSlot. A null info map, from a reply under 30
	 * characters, throws at info.get and, like any exception here, gives null.
	 */
	public Map<String, String> readTransitCardInfo() {
		Map<String, String> map = new HashMap<>();
		int slot = cardSlot;
		if (!isChannelReady()) {
			return null;
		}
		try {
			String infoResult = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("00b09500"), (short) 0, new byte[512], (short) 0));
			// The serial is read as a 4-byte big-endian integer from bytes 16 to 19. A reply without
			// the 00 prefix or the 9000 ending is passed on unstripped.
			HashMap<String, String> info = parseDeviceInfo(infoResult != null && infoResult.startsWith("00") && infoResult.endsWith("9000") ? infoResult.substring(4) : infoResult,
					4, true);
			// The balance reply is stripped the same way and passed to parseAmount.
			String balanceResult = sendApdu(slot, new ResponseBuffer(HexUtil.hexToBytes("805c0002"), (short) 0, new byte[512], (short) 4));
			String cash = parseAmount(balanceResult != null && balanceResult.startsWith("00") && balanceResult.endsWith("9000") ? balanceResult.substring(4) : balanceResult);
			map.put("serl", info.get("serl"));
			map.put("version", info.get("version"));
			map.put("date", info.get("date"));
			map.put("cash", cash);
			return map;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the 4 characters after the first "=", or null when track2 is empty or has no "=".
	 */
	public String getExpiry() {
		if (!track2.equals("")) {
			if (track2.contains("=")) {
				int start = track2.indexOf("=") + 1;
				return track2.substring(start, start + 4);
			}
		}
		return null;
	}

	/**
	 * No connection check; empty or null data returns false without sending.
	 */
	public boolean writeDeviceData(String data) {
		if (data != null && !data.equals("")) {
			String ecResult = channel.requestData("4441" + data);
			if (ecResult != null && ecResult.startsWith("00")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each pair of hex digits becomes one char, so "4142" gives "AB".
	 */
	public String readDeviceModel() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = stripStatusPrefix(transmit(CommandCodes.CMD_DEVICE_MODEL));
		if (ecResult != null) {
			String[] hexBytes = ecResult.replaceAll("..", "$0 ").split(" ");
			StringBuffer buffer = new StringBuffer();
			for (String hexByte : hexBytes) {
				buffer.append((char) Integer.parseInt(hexByte, 16));
			}
			return buffer.toString();
		}
		return ecResult;
	}

	public String getTrack3() {
		return track3;
	}

	public boolean writeLeValue(String value) {
		String ecResult = channel.requestData("4C45" + value);
		return ecResult != null && ecResult.startsWith("00");
	}

	/**
	 * Sends "01" after CMD_LED, whereas setLedState sends "00" followed by the mode.
	 */
	public boolean resetLedState() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_LED + "01");
		return ecResult != null && ecResult.startsWith("00");
	}

	public String getIdNumber() {
		return idNumber;
	}

	/**
	 * param must be exactly 2 characters.
	 */
	public boolean setReaderParam(String param) {
		if (isChannelReady() && !param.equals("") && param.length() == 2) {
			String ecResult = transmit(CommandCodes.CMD_READER_PARAM + param);
			if (ecResult != null && ecResult.startsWith("00")) {
				return true;
			}
		}
		return false;
	}

	public String readUserData() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_USER_DATA);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String getPan() {
		return pan;
	}

	/**
	 * Uses the same padding and unpadded length field as sendEncryptedBlock, under command 220e.
	 */
	public String sendDecryptedBlock(String hexData) {
		if (hexData == null || hexData.equals("")) {
			return null;
		}
		int length = hexData.length();
		if (length % 2 != 0) {
			return null;
		}
		// 数据按8字节补齐
		if (length / 2 % 8 != 0) {
			int block = 8 - length / 2 % 8;
			for (int i = 0; i < block; i++) {
				hexData = hexData + "00";
			}
		}
		String ecResult = channel.requestData("220e"
				+ HexUtil.bytesToHex(new byte[] { (byte) ((length / 2) / 256) })
				+ HexUtil.bytesToHex(new byte[] { (byte) ((length / 2) % 256) })
				+ hexData);
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public boolean clearRecords() {
		if (!isChannelReady()) {
			return false;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_CLEAR_RECORDS + "00");
		return ecResult != null && ecResult.startsWith("00");
	}

	public String getTrack2() {
		return track2;
	}

	/**
	 * Exactly 6 digits are required, otherwise null is returned without sending; no connection
	 * check is made.
	 */
	public String sendPinCode(String code) {
		if (!code.matches("[0-9]{6}")) {
			return null;
		}
		String ecResult = channel.requestData("2209" + HexUtil.stringToHex(code));
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}

	public String readSoundVolume() {
		if (!isChannelReady()) {
			return null;
		}
		String ecResult = channel.requestData(CommandCodes.CMD_READ_VOLUME + "00" + "0002");
		if (ecResult != null && ecResult.startsWith("00")) {
			return ecResult.substring(2);
		}
		return null;
	}
}
