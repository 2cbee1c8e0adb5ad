/*
 * Runs an EMV card transaction by pairing a native kernel, reached through the native methods,
 * with a background thread that relays the kernel's APDU commands to the reader through a
 * PosDevice and feeds each reply back. addCardHandler must run first: it does the handshake, keeps
 * the CardEvent as config, and loads kernel parameters and AID entries. getErrorCode then runs
 * application selection, processing options, record reading, card authentication, PIN
 * verification, action analysis and online completion in that order. It reads the shared status
 * field after each kernel step and stops early on abort or failure. Registered listeners confirm
 * the card, pick an application, supply PINs and online results, and hear of approval or reversal;
 * bypassCallbacks switches most of these queries off.
 */
package com.symevan.emv;

import android.content.Context;

import app.device.CommandCodes;
import app.device.DeviceManager;
import app.device.Frame;
import app.device.PosDevice;
import app.device.emv.ApduCommand;
import app.device.emv.ApduResult;
import app.device.emv.Capk;
import app.device.emv.CardEvent;
import app.device.emv.EmvAidParams;
import app.device.emv.EmvConfig;
import app.device.emv.EmvFlags;
import app.device.emv.EmvListener;
import app.device.emv.EmvResult;
import app.device.emv.KernelParams;
import app.device.emv.Revocation;
import app.device.util.HexUtil;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class EMVHandler extends DeviceManager {
  /**
   * Binds the native methods below to the JNIEMV library when the class is first initialized.
   */
  static
  {
    try
    {
      System.loadLibrary("JNIEMV");
    }
    catch (Exception e)
    {
    }
  }
  
  public static final String HEX_DIGITS = "0123456789ABCDEF";
  public static final String TAG = "EMVHandler";
  public String sessionData;
  public String lastResult;
  
  /**
   * Listeners are consulted in insertion order, and for queries the first listener giving a usable
   * answer wins.
   */
  public List<EmvListener> listeners2 = new ArrayList();
  
  /**
   * Holds the outcome code of the latest step. getErrorCode reads it after each native kernel
   * call, and the APDU thread sets it to COMM_ERROR when an exchange fails. It starts at 255
   * before any transaction.
   */
  public int status = 255;
  public String message = "";
  
  /**
   * Reader link used for APDU traffic, the handshake, and the counter and balance reads.
   */
  public PosDevice apduExchanger = new PosDevice(this);
  
  public boolean inPinRetry = false;
  /**
   * True while getErrorCode runs a transaction. The APDU thread loops only while it is set, and
   * reset and getErrorCode spin until it clears.
   */
  public volatile boolean exchanging = false;
  /**
   * True only while the APDU thread is inside sendApduString, so reset never reads the reader in
   * the middle of an exchange.
   */
  public volatile boolean sending = false;
  public boolean bypassCallbacks = false;
  /**
   * Set by notifyConnected. The APDU thread then leaves its loop, and getErrorCode returns
   * TERMINATED at its next check.
   */
  public boolean aborted = false;
  public boolean debug = false;
  /**
   * Set by addCardHandler. It supplies the select mode, CAPKs, revocation entries and skip flag,
   * so it must be set before getErrorCode runs.
   */
  public CardEvent config;
  /**
   * Source of the four-digit sequence number that getErrorCode writes; getLastResponse updates it
   * from the reader.
   */
  public long counter = 0L;
  
  public EMVHandler(Context context)
  {
    super(context);
  }
  
  /**
   * Finds the first configured CAPK whose index equals capkIndex read as a hex byte and whose RID
   * is a case-insensitive prefix of rid, and hands it to the kernel; with no match nothing is
   * added. For example capkIndex "08" gives index 8, and rid "A1B2C3D4E5F6" matches a key whose
   * RID is "a1b2c3d4e5". A null or empty modulus is replaced by forty zero hex digits before the
   * key is passed on. A non-hex capkIndex throws NumberFormatException.
   */
  private void addCapkFor(String capkIndex, String rid)
  {
    byte index = (byte)Integer.parseInt(capkIndex.trim(), 16);
    for (Capk capk : this.config.getCapks())
    {
      if ((index != capk.getIndex()) || (!rid.toLowerCase().startsWith(capk.getRid().toLowerCase()))) {
        continue;
      }
      if ((capk.getModulus() == null) || ("".equals(capk.getModulus()))) {
        capk.setModulus("0000000000000000000000000000000000000000");
      }
      if (isDebug()) {
        String trace = "Add CAPK[" + (int)capk.getIndex() + "," + capk.getRid() + "," + capk.getExponent() + "," + capk.getCheckValue() + "," + capk.getModulus() + "]";
      }
      addCapk(capk);
      break;
    }
  }
  
  /**
   * Uses the same index and RID-prefix match as addCapkFor, over the configured revocation
   * entries. At most one entry, the first match, is passed to the kernel.
   */
  private void addRevocFor(String capkIndex, String rid)
  {
    byte index = (byte)Integer.parseInt(capkIndex.trim(), 16);
    for (Revocation revocation : this.config.getRevocs())
    {
      if ((index != revocation.getIndex()) || (!rid.toLowerCase().startsWith(revocation.getRid().toLowerCase()))) {
        continue;
      }
      if (isDebug()) {
        String trace = "Add Revoc[" + (int)revocation.getIndex() + "," + revocation.getRid() + "," + revocation.getCertSerial() + "]";
      }
      addRevoc(revocation);
      break;
    }
  }
  
  /**
   * Holds one appSelect JSON entry so the candidates can be ordered. Gson fills the fields by
   * name, and getErrorCode then overwrites appName with the raw JSON, which lets the sorted order
   * be mapped back to positions in the original list.
   */
  public class AppCandidate implements Comparable<AppCandidate>
  {
    // raw JSON entry as returned by appSelect
    public String appName;
    public String appPreName;
    public String appLabel;
    public String aid;
    public int priority;
    
    public AppCandidate() {}
    
    /**
     * Compares only the low four bits of priority, so 0x81 (value 1) sorts before 0x03 (value 3)
     * and higher bits are ignored. Collections.sort is stable, so equal values keep their
     * appSelect order.
     */
    @Override
    public int compareTo(AppCandidate other)
    {
      return Integer.compare(this.priority & 0xF, other.priority & 0xF);
    }
    
    /**
     * Returns the first non-empty value among appPreName, appLabel and aid, prefixed with which
     * one it is. When all three are empty it falls back to appName, which in getErrorCode holds
     * the raw JSON.
     */
    @Override
    public String toString()
    {
      if ((this.appPreName != null) && (!"".equals(this.appPreName))) {
        return "appPreName: " + this.appPreName;
      }
      if ((this.appLabel != null) && (!"".equals(this.appLabel))) {
        return "appLabel: " + this.appLabel;
      }
      if ((this.aid != null) && (!"".equals(this.aid))) {
        return "AID: " + this.aid;
      }
      return this.appName;
    }
  }
  
  /**
   * getApduCommand is polled by the APDU thread, and a null result means no command is waiting.
   * Each parsed reply goes back through setApduResult. The step methods below are called by
   * getErrorCode, which checks status after each one.
   */
  private native ApduCommand getApduCommand();
  
  public native String getScriptResult();
  
  private native void addCapk(Capk capk);
  
  private native void readAppData();
  
  private native void getProcessOption();
  
  private native void cardAuth();
  
  /**
   * The return value is used by getErrorCode as the number of remaining PIN tries.
   */
  private native int transProcess();
  
  /**
   * The return value is compared with OFFLINE_APPROVED and then passed on to onlineDataProcess.
   */
  private native int actionAnalyse();
  
  private native void setApduResult(ApduResult result);
  
  private native void finishExchangeAPDU();
  
  /**
   * Returns one JSON string per candidate application; getErrorCode reads its priorityExistFlg and
   * priority keys.
   */
  private native List<String> appSelect(int selectMode);
  
  /**
   * The index refers to the unsorted list that appSelect returned.
   */
  private native void finalSelect(int index);
  
  private native void getFinalApp();
  
  private native void onlineDataProcess(String onlineData, int analyseResult, int onlineStatus);
  
  private native void pinVerify(int pinType, String pin);
  
  private native void addRevoc(Revocation revocation);
  
  private native void addApp(EmvAidParams aidParams);
  
  public native void setTLVData(int tag, String value);
  
  @Override
  public native String getTLVDataByTag(int tag);
  
  private native void kernelInit(KernelParams kernelParams, EmvConfig emvConfig);
  
  public native String getCapkCheckSum(Capk capk);
  
  /**
   * A result of 0 makes getErrorCode return before any transaction state is touched.
   */
  private native int checkSignatureStatus();
  
  private native void setShakeHand(byte[] data);
  
  private native String getShakeHand();
  
  /**
   * Sends the kernel's handshake string after the SHAKE_HAND code. A reply goes back to the kernel
   * only when it is non-null and not exactly two hex characters long. getShakeHand must not return
   * null, since its result is trimmed.
   */
  private void performShakeHand()
  {
    String shakeHand = getShakeHand();
    String response = requestData(CommandCodes.SHAKE_HAND + shakeHand.trim());
    if ((response != null) && (response.length() != 2)) {
      setShakeHand(HexUtil.hexToBytes(response));
    }
  }
  
  /**
   * Builds one tag-length-value hex string from the kernel's current values. For each tag that has
   * a value it appends the tag and the value's byte count (hex characters divided by two), both
   * through PosDevice.toHex2, then the value itself; so "0840" gets a length of 2. Tags without a
   * value are left out, except 40707 (0x9F03), which is written with six zero bytes. The whole
   * result is upper-cased.
   */
  public String packTlvTags(int[] tags)
  {
    StringBuffer buffer = new StringBuffer();
    for (int tag : tags)
    {
      String value = getTLVDataByTag(tag);
      if (value != null)
      {
        buffer.append(PosDevice.toHex2(tag));
        buffer.append(PosDevice.toHex2(value.length() / 2));
        buffer.append(value);
      }
      else if (tag == 40707)
      {
        buffer.append("9F03");
        buffer.append("06");
        buffer.append("000000000000");
      }
    }
    return buffer.toString().toUpperCase();
  }
  
  /**
   * Skips a listener already in the list by equals, so each one is notified once per event.
   */
  public void addListener(EmvListener listener)
  {
    if (this.listeners2.contains(listener)) {
      return;
    }
    this.listeners2.add(listener);
  }
  
  /**
   * The handshake runs first. The event is then stored as config, the kernel is initialized from
   * its kernel parameters and configuration, and each AID entry is registered in list order.
   * message and aborted are cleared for the new card.
   */
  @Override
  public void addCardHandler(CardEvent event)
  {
    performShakeHand();
    this.config = event;
    kernelInit(event.getKernelParams(), event.getConfig());
    for (EmvAidParams aidParams : event.getAidParams()) {
      addApp(aidParams);
    }
    this.message = "";
    this.aborted = false;
  }
  
  public void removeListener(EmvListener listener)
  {
    this.listeners2.remove(listener);
  }
  
  /**
   * Spins until no transaction is running and no APDU is in flight, so the balance read on
   * apduExchanger never interleaves with the APDU thread's traffic.
   */
  @Override
  public void reset()
  {
    while (this.exchanging) {}
    while (this.sending) {}
    String response = this.apduExchanger.readCardBalance();
    if (isDebug()) {
      String trace = "Response <= " + response;
    }
    if (isDebug())
    {
      String currentMessage = this.message;
      if ((currentMessage != null) && (!"".equals(currentMessage))) {
        String trace = "MSG = " + this.message;
      }
    }
  }
  
  /**
   * When true, checkListeners passes, selection takes the first sorted application, no online
   * result is requested, and no approval or reversal notices are sent. PIN requests through
   * getListenerValue still go to the listeners.
   */
  public void setBypassCallbacks(boolean bypassCallbacks)
  {
    this.bypassCallbacks = bypassCallbacks;
  }
  
  /**
   * Clears message and aborted, reads the reader counter and increments counter. A reply longer
   * than eight hex characters replaces counter with its first four bytes read little-endian:
   * "10270000..." gives 0x10 + 0x27*256 = 10000. Otherwise counter ends two higher than before.
   */
  @Override
  public String getLastResponse()
  {
    this.message = "";
    this.aborted = false;
    String response = this.apduExchanger.readCounter();
    this.counter += 1L;
    if ((response != null) && (response.length() > 8))
    {
      String[] bytes = response.replaceAll("..", "$0 ").trim().split(" ");
      this.counter = (Integer.parseInt(bytes[0], 16) + Integer.parseInt(bytes[1], 16) * 256 + Integer.parseInt(bytes[2], 16) * 65536 + Integer.parseInt(bytes[3], 16) * 16777216L);
    }
    else
    {
      this.counter += 1L;
    }
    return response;
  }
  
  public void setDebug(boolean debug)
  {
    this.debug = debug;
  }
  
  /**
   * Drops one trailing lowercase "f" from tag 87's value, so "1234f" becomes "1234". An uppercase
   * "F" is kept, and null passes through.
   */
  public String getTrack2()
  {
    String value = getTLVDataByTag(87);
    if ((value != null) && (value.endsWith("f"))) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }
  
  public String getEffectiveDate()
  {
    return getTLVDataByTag(24357);
  }
  
  public String getExpiryDate()
  {
    return getTLVDataByTag(24356);
  }
  
  /**
   * Packs a fixed list of tags in the listed order through packTlvTags. 40707 always appears,
   * filled with zeros when the kernel has no value for it.
   */
  public String getTerminalDataDump()
  {
    return packTlvTags(
    
      new int[] { 40742, 40743, 40720, 40759, 40758, 149, 154, 156, 40706, 24362, 130, 40730, 40707, 40755, 40756, 40757, 40734, 132, 40713, 40769, 40803 });
  }
  
  public String getExtraInfo()
  {
    return null;
  }
  
  /**
   * Applies the same trailing-"f" rule as getTrack2, to tag 90.
   */
  public String getPan()
  {
    String value = getTLVDataByTag(90);
    if ((value != null) && (value.endsWith("f"))) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }
  
  /**
   * Prefixes "0" to tag 24372's value, so "01" becomes "001". Returns null when the tag is absent.
   */
  public String getPanSequenceNo()
  {
    String value = getTLVDataByTag(24372);
    return value != null ? "0" + value : null;
  }
  
  public String getMessage()
  {
    return this.message;
  }
  
  public int getStatus()
  {
    return this.status;
  }
  
  public boolean isBypassCallbacks()
  {
    return this.bypassCallbacks;
  }
  
  /**
   * True from the start of getErrorCode's exchange until endExchange runs.
   */
  public boolean isBusy()
  {
    return this.exchanging;
  }
  
  public boolean isDebug()
  {
    return this.debug;
  }
  
  /**
   * Marks the transaction aborted and tells the kernel the APDU exchange is over. The APDU thread
   * leaves its loop, and getErrorCode returns TERMINATED at its next aborted check.
   */
  public void notifyConnected()
  {
    this.aborted = true;
    finishExchangeAPDU();
  }
  
  public String notifyDisconnected()
  {
    return this.sessionData;
  }
  
  /**
   * Returns true when callbacks are bypassed or any listener confirms the card; listeners after
   * the first to confirm are not asked. An empty list gives false, which terminates the
   * transaction.
   */
  private boolean checkListeners()
  {
    if (this.bypassCallbacks) {
      return true;
    }
    for (EmvListener listener : this.listeners2) {
      if (listener.confirmCard()) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Rejects null, a bare "00", and any reply starting with one of three fixed prefixes. The APDU
   * thread treats each rejected reply as COMM_ERROR.
   */
  private boolean isValidResponse(String response)
  {
    if (response == null) {
      return false;
    }
    if (response.startsWith("ff3f00000000")) {
      return false;
    }
    if (response.startsWith("323f00000000")) {
      return false;
    }
    if (response.startsWith("333f00000000")) {
      return false;
    }
    return !response.equals("00");
  }
  
  /**
   * Runs the card link for one transaction on its own thread: it polls the kernel for the next
   * APDU, sends it as hex through apduExchanger, parses the reply and returns it with
   * setApduResult. The loop ends when exchanging clears or aborted is set. It also ends on a null
   * or rejected reply, which sets status to COMM_ERROR, and on a length mismatch; each failure
   * calls endExchange.
   */
  private void startApduThread()
  {
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        int length = 0;
        String command = null;
        while ((EMVHandler.this.exchanging) && (!EMVHandler.this.aborted))
        {
          ApduCommand apdu = EMVHandler.this.getApduCommand();
          // No command is waiting, so the thread sleeps 4 ms before polling again.
          if (apdu == null)
          {
            try
            {
              Thread.sleep(4L);
            }
            catch (Exception e) {}
            continue;
          }
          length = apdu.getLength();
          byte[] header = apdu.getHeader();
          // An all-zero header is skipped without sending and without the 4 ms wait.
          if ((header[0] == 0) && (header[1] == 0) && (header[2] == 0) && (header[3] == 0)) {
            continue;
          }
          byte[] body = new byte[length];
          if (length > 0) {
            System.arraycopy(apdu.getBody(), 0, body, 0, length);
          }
          // The command is the header, one length byte, the body and the flag byte in lowercase
          // hex. Header 00 a4 04 00, length 2, body 3f 00 and flag 0 give "00a40400023f0000". With
          // no body, only the header and "00" are sent, and the flag is left off.
          if (length > 0) {
            command = 
              EMVHandler.this.toHex(header, 4) + EMVHandler.this.toHex(new byte[] { (byte)length }, 1) + EMVHandler.this.toHex(body, length) + EMVHandler.this.toHex(new byte[] { (byte)apdu.getFlag() }, 1);
          } else {
            command = 
              EMVHandler.this.toHex(header, 4) + EMVHandler.this.toHex(new byte[] { (byte)length }, 1);
          }
          if (EMVHandler.this.isDebug()) {
            String trace = "send => " + command;
          }
          // Setting sending around the blocking call lets reset wait for it; the configured select
          // mode is sent along with the command.
          EMVHandler.this.sending = true;
          Frame frame = new Frame();
          String response = EMVHandler.this.apduExchanger.sendApduString(EMVHandler.this.config.getSelectMode(), command);
          EMVHandler.this.sending = false;
          if (response == null)
          {
            EMVHandler.this.status = EmvFlags.COMM_ERROR;
            EMVHandler.this.endExchange();
            break;
          }
          if (EMVHandler.this.isDebug()) {
            String trace = "Response <= " + response;
          }
          if (!EMVHandler.this.isValidResponse(response))
          {
            EMVHandler.this.status = EmvFlags.COMM_ERROR;
            EMVHandler.this.endExchange();
            break;
          }
          // response layout: two length bytes, data, status byte, flags byte
          String[] bytes = response.replaceAll("..", "$0 ").trim().split(" ");
          int count = bytes.length;
          // The first two bytes give the data length, big-endian.
          int dataLength = Integer.parseInt(bytes[0], 16) * 256 + Integer.parseInt(bytes[1], 16);
          // A reply is accepted only when its byte count equals the data length plus four.
          // "000290000100" splits into six bytes with length 2, so the data is "9000", the status
          // 0x01 and the flags 0x00.
          if (dataLength + 4 == count)
          {
            frame.setCommand((short)dataLength);
            if (dataLength != 0)
            {
              int end = 4 + dataLength * 2;
              try
              {
                frame.setData(HexUtil.hexToBytes(response.substring(4, end)));
              }
              catch (Exception e)
              {
              }
            }
            else
            {
              // An empty reply gives the kernel a 512-byte zero buffer rather than an empty array.
              frame.setData(new byte[512]);
            }
            frame.setStatus(HexUtil.hexToBytes(bytes[(count - 2)])[0]);
            frame.setFlags(HexUtil.hexToBytes(bytes[(count - 1)])[0]);
            ApduResult result = new ApduResult();
            result.setData(frame.getData());
            result.setCommand(frame.getCommand());
            result.setStatus(frame.getStatus());
            result.setFlags(frame.getFlags());
            EMVHandler.this.setApduResult(result);
          }
          else
          {
            // On a length mismatch the exchange ends without setting status, so status keeps its
            // last value.
            EMVHandler.this.endExchange();
            return;
          }
        }
      }
    }).start();
  }
  
  private void notifyApproved()
  {
    if (this.bypassCallbacks) {
      return;
    }
    for (EmvListener listener : this.listeners2) {
      listener.onApproved();
    }
  }
  
  /**
   * Returns the first non-null online result in listener order. It returns null when callbacks are
   * bypassed or no listener supplies one, and getErrorCode handles that as a failed online
   * attempt.
   */
  private EmvResult queryOnlineInfo()
  {
    if (this.bypassCallbacks) {
      return null;
    }
    for (EmvListener listener : this.listeners2)
    {
      EmvResult result = listener.getOnlineInfo();
      if (result != null) {
        return result;
      }
    }
    return null;
  }
  
  private void notifyReversal()
  {
    if (this.bypassCallbacks) {
      return;
    }
    for (EmvListener listener : this.listeners2) {
      listener.onReversal();
    }
  }
  
  /**
   * Asks listeners for a PIN of pinType with the remaining try count and returns the first
   * non-null answer. Unlike the other queries, it does not check bypassCallbacks.
   */
  private String getListenerValue(int pinType, int tryCount)
  {
    for (EmvListener listener : this.listeners2)
    {
      String value = listener.getValue(pinType, tryCount);
      if (value != null) {
        return value;
      }
    }
    return null;
  }
  
  /**
   * Writes the first length bytes as lowercase hex, two digits each. Returns null for null or
   * empty data or a length beyond the array, and "" for length 0 on a non-empty array.
   */
  private String toHex(byte[] data, int length)
  {
    StringBuilder builder = new StringBuilder("");
    if ((data != null) && (data.length > 0) && (length <= data.length))
    {
      for (int i = 0; i < length; i++)
      {
        String digits = Integer.toHexString(data[i] & 0xFF);
        if (digits.length() < 2) {
          builder.append(0);
        }
        builder.append(digits);
      }
      return builder.toString();
    }
    return null;
  }
  
  /**
   * Prompts for PINs while status names a PIN method and tries remain. Offline PINs need remaining
   * above zero, but the online test uses the original tryCount, so tryCount 0 runs once and exits
   * when remaining drops to -1. An answer of four or more characters is submitted as is; otherwise
   * an empty PIN is sent, and a following CVM_ONLINE_PIN status becomes STATUS_OK. An unknown PIN
   * type returns at once.
   */
  private void verifyPin(int tryCount)
  {
    int pinType = this.status;
    if (isDebug())
    {
      String trace = "Start Pin Verfity Pin Type=" + pinType + " Try Cnt=" + tryCount;
    }
    int remaining = tryCount;
    while ((pinType != EmvFlags.STATUS_OK) && ((((pinType == EmvFlags.CVM_OFFLINE_PLAIN_PIN) || (pinType == EmvFlags.CVM_OFFLINE_ENCRYPTED_PIN)) && (remaining > 0)) || ((pinType == EmvFlags.CVM_ONLINE_PIN) && (tryCount >= 0))))
    {
      if (isDebug()) {
        String trace = "Pin Verfity Pin Type=" + pinType + " Try Cnt=" + remaining;
      }
      String pin;
      if (pinType == EmvFlags.CVM_ONLINE_PIN)
      {
        pin = getListenerValue(EmvFlags.CVM_ONLINE_PIN, remaining);
        if ((pin != null) && (pin.length() >= 4))
        {
          pinVerify(EmvFlags.CVM_ONLINE_PIN, pin);
        }
        else
        {
          pinVerify(EmvFlags.CVM_ONLINE_PIN, "");
          if (this.status == EmvFlags.CVM_ONLINE_PIN) {
            this.status = EmvFlags.STATUS_OK;
          }
        }
        remaining--;
        if (isDebug()) {
          String trace = "EMV_CVM_ONLINE_PIN Pin Len=" + (pin != null ? pin.length() : 0) + " Status=" + this.status;
        }
      }
      else if (pinType == EmvFlags.CVM_OFFLINE_PLAIN_PIN)
      {
        pin = getListenerValue(EmvFlags.CVM_OFFLINE_PLAIN_PIN, remaining);
        if ((pin != null) && (pin.length() >= 4))
        {
          pinVerify(EmvFlags.CVM_OFFLINE_PLAIN_PIN, pin);
        }
        else
        {
          pinVerify(EmvFlags.CVM_OFFLINE_PLAIN_PIN, "");
          if (this.status == EmvFlags.CVM_ONLINE_PIN) {
            this.status = EmvFlags.STATUS_OK;
          }
        }
        remaining--;
        if (isDebug()) {
          String trace = "EMV_CVM_OFF_PLAIN_PIN Pin Len=" + (pin != null ? pin.length() : 0) + " Status=" + this.status;
        }
      }
      else
      {
        if (pinType != EmvFlags.CVM_OFFLINE_ENCRYPTED_PIN) 
        {
          return;
        }
        pin = getListenerValue(EmvFlags.CVM_OFFLINE_ENCRYPTED_PIN, remaining);
        if ((pin != null) && (pin.length() >= 4))
        {
          pinVerify(EmvFlags.CVM_OFFLINE_ENCRYPTED_PIN, pin);
        }
        else
        {
          pinVerify(EmvFlags.CVM_OFFLINE_ENCRYPTED_PIN, "");
          if (this.status == EmvFlags.CVM_ONLINE_PIN) {
            this.status = EmvFlags.STATUS_OK;
          }
        }
        remaining--;
        if (isDebug()) {
          String trace = "EMV_CVM_OFF_ENCRYPT_PIN Pin Len=" + (pin != null ? pin.length() : 0) + " Status=" + this.status;
        }
      }
      // Each round continues with the status pinVerify leaves. With an offline plain PIN and
      // tryCount 3, the listener is asked at most three times, with counts 3, 2 and 1.
      pinType = this.status;
      if ((pinType == EmvFlags.STATUS_OK) || (pinType == EmvFlags.TERMINATED) || (remaining <= 0)) {
        return;
      }
    }
  }
  
  /**
   * Runs one full transaction, returns its outcome code and leaves a summary in message. After the
   * signature check it waits for any earlier exchange, marks exchanging, and starts the APDU
   * thread before appSelect so commands are relayed while each kernel step runs. Every later exit
   * calls endExchange, and an abort is checked after each kernel call.
   */
  @Override
  public synchronized int getErrorCode()
  {
    if (checkSignatureStatus() == 0) {
      return EmvFlags.SIGNATURE_CHECK_FAILED;
    }
    while (this.exchanging) {}
    // noAuthCode stays 1 only when no online result arrives. When a result lacks a valid
    // four-character authorization code, badAuthCode copies the value 1 instead; both flags decide
    // reversal notices.
    int noAuthCode = 1;
    this.exchanging = true;
    this.message = "";
    int onlineApproved = 0;
    this.aborted = false;
    this.inPinRetry = false;
    startApduThread();
    List<String> apps = appSelect(this.config.getSelectMode());
    if (this.aborted)
    {
      endExchange();
      this.message = "Trans Terminated!";
      return EmvFlags.TERMINATED;
    }
    // A failed or aborted selection, or an empty application list, falls through to the TERMINATED
    // message at the end with the current status.
    if ((this.status == EmvFlags.STATUS_OK) && (apps != null) && (!apps.isEmpty()))
    {
      List<String> sortedApps = null;
      while (true)
      {
        int selected;
        if (apps.size() == 1)
        {
          try
          {
            if (isDebug()) {
              String trace = "App: " + apps.get(0);
            }
            JSONObject single = new JSONObject(apps.get(0));
            // a single app is taken directly unless its priority has bit 0x80 set
            if ((single.getInt("priorityExistFlg") == 0) || ((single.getInt("priority") & 0x80) == 0)) {
              selected = 0;
            } else {
              selected = -1;
            }
          }
          catch (Exception e)
          {
            if (isDebug()) {
              String trace = "Final Slt Fail[" + e.getLocalizedMessage() + "]";
            }
            selected = -1;
          }
        }
        else
        {
          selected = -1;
        }
        // Several candidates, or a single one that needs confirmation, are sorted once by
        // AppCandidate order. sortedApps keeps the raw JSON strings in that order and survives
        // later removals.
        if ((selected < 0) && (apps.size() > 0))
        {
          if (sortedApps == null)
          {
            Gson mapper = new Gson();
            List<AppCandidate> candidates = new ArrayList<AppCandidate>();
            for (String app : apps)
            {
              if (isDebug()) {
                String trace = "App: " + app;
              }
              AppCandidate candidate = mapper.fromJson(app, AppCandidate.class);
              candidate.appName = app;
              candidates.add(candidate);
            }
            Collections.sort(candidates);
            sortedApps = new ArrayList<String>();
            for (AppCandidate candidate : candidates) {
              sortedApps.add(candidate.appName);
            }
            candidates.clear();
          }
          if (!this.bypassCallbacks)
          {
            // ask the listeners in turn until one picks a valid entry
            Iterator<EmvListener> iterator = this.listeners2.iterator();
            do
            {
              if (!iterator.hasNext()) {
                break;
              }
              // The loop stops at the first listener returning an index inside sortedApps. If none
              // does, or there are no listeners, selected stays out of range and the transaction
              // ends.
              selected = iterator.next().selectApp(sortedApps);
            } while ((selected < 0) || (selected >= sortedApps.size()));
          }
          else
          {
            selected = 0;
          }
          // The choice indexes sortedApps, so it is mapped to the position of the same JSON string
          // in apps, which is the index finalSelect receives.
          if ((selected >= 0) && (selected < sortedApps.size())) {
            selected = apps.indexOf(sortedApps.get(selected));
          } else {
            selected = -1;
          }
          if (isDebug()) {
            String trace = "Sel Idx " + selected;
          }
        }
        if (this.aborted)
        {
          endExchange();
          this.message = "Trans Terminated!";
          return EmvFlags.TERMINATED;
        }
        if ((selected < 0) || (selected >= apps.size()))
        {
          endExchange();
          this.message = "Trans Terminated!";
          return EmvFlags.TERMINATED;
        }
        finalSelect(selected);
        if (this.aborted)
        {
          endExchange();
          this.message = "Trans Terminated!";
          return EmvFlags.TERMINATED;
        }
        int selectStatus = this.status;
        String removed;
        // An application needing reselection is dropped from apps, and below from sortedApps, and
        // selection starts over. Once apps is empty, the next pass finds no choice and ends
        // TERMINATED.
        if (selectStatus == EmvFlags.NEED_RESELECT)
        {
          removed = apps.remove(selected);
          if (sortedApps == null) {
            continue;
          }
        }
        else
        {
          if (selectStatus != EmvFlags.STATUS_OK)
          {
            endExchange();
            this.message = "Trans Terminated!";
            return this.status;
          }
          getFinalApp();
          if (this.aborted)
          {
            endExchange();
            this.message = "Trans Terminated!";
            return EmvFlags.TERMINATED;
          }
          if (this.status != EmvFlags.STATUS_OK)
          {
            endExchange();
            this.message = "Trans Terminated!";
            return this.status;
          }
          getProcessOption();
          if (this.aborted)
          {
            endExchange();
            this.message = "Trans Terminated!";
            return EmvFlags.TERMINATED;
          }
          int optionStatus = this.status;
          if (optionStatus == EmvFlags.STATUS_OK)
          {
            if (sortedApps != null) {
              sortedApps.clear();
            }
            readAppData();
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            if (this.status != EmvFlags.STATUS_OK)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return this.status;
            }
            StringBuffer sequence = new StringBuffer();
            // The sequence number is counter modulo 10000, left-padded to four digits: 123456
            // gives "3456" and 7 gives "0007".
            sequence.append(Long.toString(this.counter % 10000L));
            for (int pad = 4 - sequence.length(); pad > 0; pad--) {
              sequence.insert(0, "0");
            }
            setTLVData(40769, sequence.toString());
            setTLVData(40761, "05");
            if (isDebug())
            {
              String capabilitiesTrace = "Terminal Capabilities: " + getTLVDataByTag(40755);
              String additionalTrace = "Additional Terminal Capabilities: " + getTLVDataByTag(40768);
              String cardTrace = "Card No: " + getTLVDataByTag(90);
              String holder = getTLVDataByTag(24352);
              if ((holder != null) && (!"".equals(holder)))
              {
                String holderTrace = "Card Holder: " + new String(HexUtil.hexToBytes(holder));
              }
              String expiryTrace = "Expiration Date: " + getTLVDataByTag(24356);
              String serviceTrace = "Service Code: " + getTLVDataByTag(24368);
            }
            // With skip set, the transaction ends with STATUS_OK once records are read, before
            // listeners are asked or the card is authenticated.
            if (this.config.isSkipTransaction())
            {
              endExchange();
              return EmvFlags.STATUS_OK;
            }
            if (!checkListeners())
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            // The CAPK index and RID tags pick which configured key and revocation entry are
            // loaded before cardAuth. If either tag is missing, nothing is loaded.
            String capkIndex = getTLVDataByTag(143);
            if ((this.status == EmvFlags.STATUS_OK) && (capkIndex != null))
            {
              String rid = getTLVDataByTag(40710);
              if ((this.status == EmvFlags.STATUS_OK) && (rid != null))
              {
                addCapkFor(capkIndex, rid);
                if (this.status != EmvFlags.STATUS_OK)
                {
                  endExchange();
                  this.message = "Add CAPK Fail, Trans Terminated!";
                  return this.status;
                }
                addRevocFor(capkIndex, rid);
                if (this.status != EmvFlags.STATUS_OK)
                {
                  endExchange();
                  this.message = "Add Revoc Fail, Trans Terminated!";
                  return this.status;
                }
              }
            }
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            cardAuth();
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            if (this.status != EmvFlags.STATUS_OK)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return this.status;
            }
            int pinTries = transProcess();
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            int processStatus = this.status;
            // Status codes below STATUS_OK end the transaction. Codes above it may name a PIN
            // method to verify.
            if (processStatus < EmvFlags.STATUS_OK)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return this.status;
            }
            // PIN entry runs for an offline PIN with tries left, or an online PIN with a
            // non-negative count. Afterwards TERMINATED passes on to action analysis just like
            // STATUS_OK.
            if ((processStatus > EmvFlags.STATUS_OK) && (
              ((processStatus == EmvFlags.CVM_OFFLINE_PLAIN_PIN) || (processStatus == EmvFlags.CVM_OFFLINE_ENCRYPTED_PIN)) && (pinTries > 0) || ((this.status == EmvFlags.CVM_ONLINE_PIN) && (pinTries >= 0))))
            {
              this.inPinRetry = true;
              verifyPin(pinTries);
              this.inPinRetry = false;
              if (this.aborted)
              {
                endExchange();
                this.message = "Trans Terminated!";
                return EmvFlags.TERMINATED;
              }
              int pinStatus = this.status;
              if ((pinStatus != EmvFlags.STATUS_OK) && (pinStatus != EmvFlags.TERMINATED))
              {
                endExchange();
                this.message = "Trans Terminated!";
                return this.status;
              }
            }
            int analyseResult = actionAnalyse();
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            int analyseStatus = this.status;
            if (analyseStatus == EmvFlags.DECLINED)
            {
              endExchange();
              this.message = "Trans Declined!";
              return this.status;
            }
            if (analyseStatus == EmvFlags.NOT_ACCEPTED)
            {
              endExchange();
              this.message = "Not Accept!";
              return this.status;
            }
            if (analyseStatus != EmvFlags.STATUS_OK)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return this.status;
            }
            // An offline approval finishes without any online step.
            if (analyseResult == EmvFlags.OFFLINE_APPROVED)
            {
              notifyApproved();
              endExchange();
              this.message = "Trans Approved!";
              return EmvFlags.STATUS_OK;
            }
            EmvResult onlineResult = queryOnlineInfo();
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            int badAuthCode;
            if (onlineResult != null)
            {
              // The result counts as an online approval only if its authorization code trims to
              // exactly four characters; otherwise ONLINE_FAILED is passed on. Issuer
              // authentication data is stored only when its trimmed length is 16 to 32 characters.
              int onlineStatus = EmvFlags.ONLINE_DECLINED;
              if (onlineResult.getResultType() == EmvFlags.ONLINE_APPROVED)
              {
                onlineStatus = EmvFlags.ONLINE_APPROVED;
                onlineApproved = 1;
              }
              else
              {
                onlineApproved = 0;
              }
              if ((onlineResult.getAuthCode() != null) && (onlineResult.getAuthCode().trim().length() == 4))
              {
                setTLVData(138, onlineResult.getAuthCode().trim());
                noAuthCode = 0;
              }
              else
              {
                onlineStatus = EmvFlags.ONLINE_FAILED;
                onlineApproved = 0;
              }
              if ((onlineResult.getIssuerAuthData() != null) && (onlineResult.getIssuerAuthData().trim().length() >= 16) && (onlineResult.getIssuerAuthData().trim().length() <= 32))
              {
                setTLVData(145, onlineResult.getIssuerAuthData().trim());
              }
              onlineDataProcess(onlineResult.getOnlineData() != null ? onlineResult.getOnlineData().trim() : "", analyseResult, onlineStatus);
              badAuthCode = noAuthCode;
              // from here on noAuthCode only marks a missing online result
              noAuthCode = 0;
            }
            else
            {
              // With no online result, the kernel completes as an online failure with empty data.
              onlineDataProcess("", analyseResult, EmvFlags.ONLINE_FAILED);
              badAuthCode = 0;
            }
            // Any script result is stored under tag 57137 after online processing.
            String scriptResult = getScriptResult();
            if (scriptResult != null) {
              setTLVData(57137, scriptResult);
            }
            if (this.aborted)
            {
              endExchange();
              this.message = "Trans Terminated!";
              return EmvFlags.TERMINATED;
            }
            int finalStatus = this.status;
            // If no listener supplied an online result and the kernel then declines, noAuthCode is
            // 1, so listeners get onReversal. A STATUS_OK without online approval also sends a
            // reversal before the approval notice.
            if (finalStatus == EmvFlags.STATUS_OK)
            {
              if (onlineApproved != 0)
              {
                this.message = "Txn Online Approved!";
              }
              else
              {
                notifyReversal();
                this.message = "Trans Approved!";
              }
              notifyApproved();
            }
            else if (finalStatus == EmvFlags.DECLINED)
            {
              if ((onlineApproved != 0) || (noAuthCode != 0) || (badAuthCode != 0)) {
                notifyReversal();
              }
              this.message = "Txn Online Declined!";
            }
            else
            {
              if (finalStatus == EmvFlags.NOT_ACCEPTED)
              {
                this.message = "Not Accept!";
              }
              else
              {
                this.message = "Trans Terminated!";
              }
              if ((onlineApproved != 0) || (noAuthCode != 0)) {
                notifyReversal();
              }
            }
            endExchange();
            return this.status;
          }
          // Only GPO_RESELECT and GPO_REJECTED lead to trying another application, with the
          // candidate removed just as for NEED_RESELECT.
          if ((optionStatus != EmvFlags.GPO_RESELECT) && (optionStatus != EmvFlags.GPO_REJECTED))
          {
            endExchange();
            this.message = "Trans Terminated!";
            return this.status;
          }
          removed = apps.remove(selected);
          if (sortedApps == null) {
            continue;
          }
        }
        // Keeps sortedApps in step with apps, so a later choice cannot pick the removed entry.
        sortedApps.remove(removed);
      }
    }
    // Reached when the first selection fails or lists no applications.
    endExchange();
    this.message = "Trans Terminated!";
    return this.status;
  }
  
  /**
   * Maps a lowercase hex digit to its value, so 'c' gives 12. Uppercase and non-hex characters
   * give -1, since indexOf finds no match.
   */
  private byte hexCharToByte(char digit)
  {
    return (byte)"0123456789abcdef".indexOf(digit);
  }
  
  /**
   * Tells the kernel the exchange is over, then clears exchanging. The APDU thread leaves its loop
   * at its next check, and callers spinning on exchanging go on.
   */
  private void endExchange()
  {
    finishExchangeAPDU();
    this.exchanging = false;
  }
  
  /**
   * Initializes the kernel with freshly built default parameter objects, with no handshake, no AID
   * entries and no stored config.
   */
  public void initKernelDefaults()
  {
    kernelInit(new KernelParams(), new EmvConfig());
  }
}
