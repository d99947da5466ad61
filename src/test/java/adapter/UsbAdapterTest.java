package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import parsing.AdapterUtils;
import io.raldelor.bimmerlink.App;
import io.raldelor.bimmerlink.communication.adapter.exceptions.ConnectionException;
import io.raldelor.bimmerlink.communication.adapter.exceptions.DCANUSBInterfaceException;
import protocol.AckResponse;
import protocol.Request;
import protocols.CanProtocol;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFtdiConnection.class)
public class UsbAdapterTest {
    private final UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    private final Request vinRead = new Request((byte) 0x12, new byte[]{0x22, (byte) 0xF1, (byte) 0x90});

    @Before
    public void setUp() throws Exception {
        ShadowFtdiConnection.reset();
    }

    // An FTDI USB serial chip (vendor 0x0403) with one interface and its two bulk endpoints
    private void plugIn(boolean permitted) {
        UsbInterface serial = new UsbInterface(0, 0, "FT232R", 0xFF, 0xFF, 0xFF);
        serial.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
        configuration.setInterfaces(new Parcelable[]{serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI", "FT232R",
                "6.00", new UsbConfiguration[]{configuration}, "A1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
    }

    private Events connect(String type) {
        App.getInstance().setAdapterTypeName(type);
        Events events = new Events();
        App.getInstance().getAdapter().connect(null, new CanProtocol(), events);
        return events;
    }

    @Test
    public void dcanCableCarriesKwpFrames() {
        plugIn(true);
        KwpDevice cable = new KwpDevice(ShadowFtdiConnection.deviceInput, ShadowFtdiConnection.deviceOutput, true);
        cable.answers.put("FDFD", "");
        cable.answers.put("22F190", "7F2278 62F1904142");
        Events events = connect("dcan_usb_interface");
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(vinRead, events);
        assertEquals("62F1904142", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        assertEquals(Arrays.asList("FDFD", "22F190"), cable.received);
    }

    @Test
    public void obdlinkUsbCarriesElm327Commands() {
        plugIn(true);
        Elm327 elm = new Elm327(ShadowFtdiConnection.deviceInput, ShadowFtdiConnection.deviceOutput);
        elm.answers.put("22F190", "62 F1 90 41 42");
        elm.answers.put("3E80 0", "");
        Events events = connect("obdlink_usb");
        assertEquals("connected", events.next());
        App.getInstance().getAdapter().sendWithProtocol(vinRead, events);
        assertEquals("62F1904142", AdapterUtils.toHex(((AckResponse) events.next()).getData()));
        assertEquals(Arrays.asList("ATZ", "ATE0", "ATL0", "ATS1", "ATH0", "ATSP6", "ATAL", "ATCAF1", "ATCFC1",
                "ATSH6F1", "ATCEA12", "ATCRA612", "ATFCSH6F1", "ATFCSD12300000", "ATFCSM1", "22F190"), elm.received);
        // a request that expects no answer is sent too
        App.getInstance().getAdapter().sendWithProtocol(new Request((byte) 0x12, new byte[]{0x3E, (byte) 0x80}, true), events);
        assertEquals("none", events.next());
        assertEquals("3E80 0", elm.received.get(elm.received.size() - 1));
    }

    @Test
    public void cableThatCannotBeConfiguredIsClosed() {
        plugIn(true);
        // nothing answers the configuration request
        assertEquals(DCANUSBInterfaceException.CONFIGURATION_FAILED, ((DCANUSBInterfaceException) connect("dcan_usb_interface").next()).getErrorCode());
        assertFalse(App.getInstance().getAdapter().isConnected());
    }

    // A serial chip of another make: its driver's port is no FTDI port (it passes what it is given on to one)
    @Implements(UsbSerialProber.class)
    public static class ShadowOtherChipProber {
        @Implementation
        protected List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
            UsbSerialDriver ftdi = new FtdiSerialDriver(usbManager.getDeviceList().values().iterator().next());
            Object port = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UsbSerialPort.class},
                    (proxy, method, args) -> method.invoke(ftdi.getPorts().get(0), args));
            return Collections.singletonList((UsbSerialDriver) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{UsbSerialDriver.class},
                    (proxy, method, args) -> method.getName().equals("getPorts") ? Collections.singletonList(port) : method.invoke(ftdi, args)));
        }
    }

    @Test
    @Config(shadows = ShadowOtherChipProber.class, instrumentedPackages = "com.hoho.android.usbserial.driver")
    public void obdlinkUsbConnectsThroughAnotherMakesChip() {
        plugIn(true);
        new Elm327(ShadowFtdiConnection.deviceInput, ShadowFtdiConnection.deviceOutput);
        assertEquals("connected", connect("obdlink_usb").next());
    }

    @Test
    public void connectReportsMissingDriverPermissionAndOpenFailure() {
        assertEquals(ConnectionException.Type.USB_NO_DRIVERS_AVAILABLE, ((ConnectionException) connect("dcan_usb_interface").next()).getType());
        plugIn(false);
        assertEquals(DCANUSBInterfaceException.MISSING_PERMISSION, ((DCANUSBInterfaceException) connect("obdlink_usb").next()).getErrorCode());
        plugIn(true);
        ShadowFtdiConnection.claimable = false;
        assertEquals(DCANUSBInterfaceException.PORT_OPEN_FAILED, ((DCANUSBInterfaceException) connect("dcan_usb_interface").next()).getErrorCode());
    }
}
