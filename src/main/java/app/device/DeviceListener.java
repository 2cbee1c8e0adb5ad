/*
 * Callbacks for device events: connection, status, state, reset, data and timeout changes arrive
 * as DeviceEvent, while APDU responses, read results and errors use their own types.
 */
package app.device;

import app.types.PhaseEvent;
import app.types.ReaderEvent;
import app.types.ResultCode;

public interface DeviceListener {
	void onStatusChanged(DeviceEvent deviceEvent);
	void onApduResponse(ReaderEvent readerEvent);
	void onReadResult(ResultCode resultCode);
	void onErrorEvent(PhaseEvent phaseEvent);
	void onStateChanged(DeviceEvent deviceEvent);
	void onReset(DeviceEvent deviceEvent);
	void onDataReceived(DeviceEvent deviceEvent);
	void onConnected(DeviceEvent deviceEvent);
	void onDisconnected(DeviceEvent deviceEvent);
	void onTimeout(DeviceEvent deviceEvent);
}
