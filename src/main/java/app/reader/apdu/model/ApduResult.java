package app.reader.apdu.model;

/** A record block the reader returned, parsed by ApduParser; the same Frame as the kernel's ApduResult. */
public class ApduResult extends app.device.emv.ApduResult {
}
