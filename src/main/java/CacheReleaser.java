/**
 * Sends the SMS built by the ext:sms form through the phone: hands an "sms:" request with the
 * number and text that AppHost left in AppUtils.smsNumber and AppUtils.smsText to the platform,
 * in a thread of its own because platformRequest may block.
 */
public final class CacheReleaser extends Thread {
    /**
     * Set once by the constructor; run reads it but never changes it.
     */
    private AppHost host = null;

    public CacheReleaser(AppHost host) {
        this.host = host;
    }

    /**
     * The number and text are read when the thread runs, so AppUtils.smsNumber and
     * AppUtils.smsText must be set before start().
     */
    public final void run() {
        // A missing number or text is sent empty, so the phone's editor asks for it.
        String number = AppUtils.smsNumber == null ? "" : AppUtils.smsNumber;
        // The body is percent-encoded with spaces as "%20", which sms: URLs expect (not '+').
        host.platformRequest(new StringBuffer().append("sms:").append(number).append("?body=")
                .append(AppUtils.encodeUrl(AppUtils.smsText, false, false)).toString());
    }
}
