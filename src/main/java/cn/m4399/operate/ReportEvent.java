/*
 * Builds the one-key report event on top of ReportBuilder. Each with-style setter returns this for
 * chaining. startTiming stamps the wall clock, and report writes the elapsed milliseconds as a
 * string and then sends. If startTiming is never called, startMs stays 0 and elapsed becomes the
 * full current epoch time in milliseconds.
 */
package cn.m4399.operate;

/**
 * Success report of one one-key login step ("onekey_report"): startTiming marks the start of the
 * step and report adds the time it took.
 */
public class ReportEvent extends ReportBuilder {
    private long startMs;

    @Override
    public String getEventName() {
        return "onekey_report";
    }

    @Override
    public ReportEvent withAction(String subject) {
        setSubject(subject);
        return this;
    }

    /**
     * withParams and withSdkInfo both go to putThirdPartyInfo, so they fill the same fields with
     * the same four values.
     */
    @Override
    public ReportEvent withParams(String name, String version, String mnc, String appId) {
        putThirdPartyInfo(name, version, mnc, appId);
        return this;
    }

    @Override
    public ReportEvent withSdkInfo(String name, String version, String mnc, String appId) {
        putThirdPartyInfo(name, version, mnc, appId);
        return this;
    }

    @Override
    public ReportEvent putThirdPartyInfo(String name, String version, String mnc, String appId) {
        super.putThirdPartyInfo(name, version, mnc, appId);
        return this;
    }

    public ReportEvent startTiming() {
        startMs = System.currentTimeMillis();
        return this;
    }

    @Override
    public void report() {
        // For example, startTiming at 1000 ms and report at 1450 ms puts "450" under elapsed.
        putString("elapsed", String.valueOf(System.currentTimeMillis() - startMs));
        send();
    }
}
