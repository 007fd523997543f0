/*
 * Collects and then posts the device specs, but only while the preference pref_posted_device_specs
 * is false or absent; an absent key reads as false.
 */
package cn.ixlenia.app;

class DeviceSpecsTask implements Runnable {

    final NineGameClientApplication application;

    DeviceSpecsTask(NineGameClientApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        if (!application.getPreferences().getBoolean(
                "pref_posted_device_specs", false)) {
            application.collectDeviceSpecs();
            application.postDeviceSpecs();
        }
    }

}
