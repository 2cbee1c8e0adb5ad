/*
 * Keeps the state of one device channel and its listener list, and turns a command into a blocking
 * request with a timeout and retries. requestData and requestDataWithParam clear lastResponse,
 * send, then poll it every 100 ms until updateResponse stores a reply. That store has to come from
 * another thread, because the requesting thread is asleep while it waits. updateResponse also
 * hands each message to every listener's onDataReceived. send, sendWithParam, reset,
 * getLastResponse, getTLVDataByTag, getErrorCode and handleCardEvent do nothing or return fixed
 * values in this class.
 */
package app.device;

import android.content.Context;

import app.device.emv.CardEvent;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager { 
	
	public Context context;
	public List<DeviceListener> listeners = new ArrayList<DeviceListener>();
	
    //Attributes
    public boolean connected = false;
    public int retryCount = 0;
    public int timeoutSeconds = 5;
    /**
     * Declared volatile so that a value written by updateResponse on another thread is seen by the
     * polling loops, which reread it every 100 ms.
     */
    public volatile String lastResponse = null;
    public boolean ready = false;
    public boolean enabled = false;
    public boolean paused = false;
    
    //Constructors
    public DeviceManager(Context context) {
    	this.context = context;
    }
    
    //Private Methods
    private String toHex(int b) {
        String s = Integer.toHexString(b);
        if(s.length() == 1) {
            s = '0' + s;
        }        
        return s;
    }
    
    private void notifyConnected() {
    	// The early return means repeated calls fire onConnected only once per connection.
    	// notifyDisconnected clears connected, so the next call fires again.
    	if(connected) {
    		return;
    	}
    	connected = true;
    	for(DeviceListener listener : listeners) {
    		listener.onConnected(new DeviceEvent(this, DeviceEvent.CONNECTED, "Device is connected!"));
    	}
    }
    
    private void notifyDisconnected() {
    	connected = false;
    	for(DeviceListener listener : listeners) {
    		listener.onDisconnected(new DeviceEvent(this, DeviceEvent.DISCONNECTED, "Device is disconnected!"));
    	}
    }
    
    //Public Methods
	public void send(final String command) {
	}
	public void sendWithParam(String command, String value) {
	}
	public void disconnect() {
		// notifyDisconnected has no guard, so every listener gets onDisconnected on each call,
		// even when the channel is already disconnected.
		notifyDisconnected();
	}
	public void reset() {
	}
	public String getLastResponse() {
		return null;
	}
		
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isConnected() {
		return connected;
	}	
	public boolean isEnabled() {
		return enabled;
	}	
	public String getTLVDataByTag(final int tag) {
		return null;
	}
	public boolean isReady() {
		return ready;
	}
		
	public void setRetryCount(int count) {
		this.retryCount = count;
	}
	public void addCardHandler(DeviceListener listener) {
		// Adds without checking for duplicates, so a listener added twice receives each event
		// twice. removeListener removes only the first occurrence.
		listeners.add(listener);
	}
	public int getErrorCode() {
		return -1;
	}
	public void handleCardEvent(CardEvent cardEvent) {		
	}
	public int getRetryCount() {
		return retryCount;
	}
	public void setTimeoutSeconds(int seconds) {
		timeoutSeconds = seconds;		
	}
	public void removeListener(DeviceListener listener) {
		listeners.remove(listener);		
	}
	public void updateResponse(String message) {
		// The reply is stored before listeners are notified, so a polling requestData can return
		// it while callbacks are still running. Each listener gets its own DeviceEvent of type
		// DATA.
		lastResponse = message;
    	for(DeviceListener listener : listeners) {
    		listener.onDataReceived(new DeviceEvent(this, DeviceEvent.DATA, message));
    	}
	}
	public void setReady(boolean ready) {
		this.ready = ready;		
	}
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}
	public void setPaused(boolean paused) {
		this.paused = paused;		
	}
	public boolean isPaused() {
		return paused;
	}
	public String requestData(String request) {
		// Number of attempts is retryCount + 1. With retryCount 2 and timeoutSeconds 5 there are
		// up to three sends, each waiting 50 polls of 100 ms, so about 15 s plus 0.3 s of pauses.
		// A negative retryCount skips the loop and returns whatever lastResponse holds, without
		// sending.
		int remaining = retryCount + 1;
		while(remaining > 0) {
			// Cleared before each send, so a reply left over from an earlier request is not taken
			// as this one's answer.
			lastResponse = null;
			// Send the request
			send(request);
			long startAt = System.currentTimeMillis();
			int duration = 0;
			// duration counts sleeps, not clock time, so the real wait can run past the timeout
			// when sleeps overrun. A null request skips the wait altogether.
			while(lastResponse == null && request != null && duration < timeoutSeconds * 1000) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				duration += 100;
			}
			// Check if response was received
			if(lastResponse != null) {
				return lastResponse;
			}
			// Timeout, retry
			System.out.println("Data: " + request + "=>" + lastResponse + " Time:" + (System.currentTimeMillis() - startAt));
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}			
			remaining--;
		}
		// Reached only after the last attempt times out. A reply that arrives during the final 100
		// ms pause is still returned; on earlier attempts such a reply is cleared by the next
		// send.
		return lastResponse;
	}
	/**
	 * Runs the same loop as requestData but sends through sendWithParam, and only command, not
	 * value, is null-checked for the wait.
	 */
	public String requestDataWithParam(String command, String value) {
		int remaining = retryCount + 1;
		while(remaining > 0) {
			lastResponse = null;
			// Send the request
			sendWithParam(command, value);
			long startAt = System.currentTimeMillis();
			int duration = 0;
			while(lastResponse == null && command != null && duration < timeoutSeconds * 1000) {
				try {
					Thread.sleep(100);
				} catch(InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				duration += 100;
			}
			// Check if response was received
			if(lastResponse != null) {
				return lastResponse;
			}
			// Timeout, retry
			System.out.println("Data: " + command + "=>" + lastResponse + " Time:" + (System.currentTimeMillis() - startAt));
			try {
				Thread.sleep(100);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}			
			remaining--;
		}
		return lastResponse;
	}
	/**
	 * EMV hooks. A plain channel does nothing here; EMVHandler overrides addCardHandler(CardEvent),
	 * getLastResponse, getErrorCode and reset with the kernel's work, so PosDevice.readEmvCardData
	 * runs a transaction when its channel is an EMVHandler.
	 */
	public void addCardHandler(CardEvent cardEvent) {
		handleCardEvent(cardEvent);
	}
	/** Hands the terminal, transaction and AID parameters to the kernel. */
	public void loadEmvParams(CardEvent cardEvent) {
		addCardHandler(cardEvent);
	}
	/** Starts a transaction: clears the last message and advances the transaction counter. */
	public void startEmv() {
		// Calls getLastResponse only for its effect and drops the result; in this class that call
		// returns null and does nothing else.
		getLastResponse();
	}
	/** Runs the transaction; 0 is success (EmvFlags.STATUS_OK). */
	public int runEmv() {
		return getErrorCode();
	}
	/** Waits for the transaction's card traffic to end. */
	public void stopEmv() {
		reset();
	}
}
