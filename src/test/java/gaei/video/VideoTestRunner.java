package gaei.video;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, except that android.hardware.usb.UsbManager comes from stubs/ (the car
 * platform's copy with checkUdiskInsert and checkUdiskMounted) instead of android-all.
 */
public class VideoTestRunner extends RobolectricTestRunner {

    public VideoTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("android.hardware.usb.UsbManager")
                .build();
    }
}
