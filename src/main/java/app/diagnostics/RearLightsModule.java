package app.diagnostics;

import adapter.Adapter;
import ecu.LightItem;
import io.raldelor.bimmerlink.R;
import protocol.AckResponse;
import protocol.Request;

import java.util.ArrayList;
import java.util.Arrays;

public class RearLightsModule extends RequestRouter {

  private ArrayList<LightItem> lightItems;

  public RearLightsModule(Adapter adapter) {
    super(adapter);

    lightItems = createLightItems();
  }

  private LightItem findItemByIndex(int index) {
    for (LightItem item : lightItems) {
      if (item.getIndex() == index) {
        return item;
      }
    }
    return null;
  }

  private ArrayList<LightItem> createLightItems() {
    ArrayList<LightItem> items = new ArrayList();
    items.add(new LightItem(0, (byte) 1, R.string.AL_L));
    items.add(new LightItem(1, (byte) 2, R.string.AL_R));
    items.add(new LightItem(2, (byte) 3, R.string.TFL_L));
    items.add(new LightItem(3, (byte) 4, R.string.TFL_R));
    items.add(new LightItem(4, (byte) 5, R.string.SML_L));
    items.add(new LightItem(5, (byte) 6, R.string.SML_R));
    items.add(new LightItem(6, (byte) 7, R.string.FL_L));
    items.add(new LightItem(7, (byte) 8, R.string.FL_R));
    items.add(new LightItem(8, (byte) 9, R.string.POL_L));
    items.add(new LightItem(9, (byte) 10, R.string.POL_R));
    items.add(new LightItem(10, (byte) 11, R.string.NSW_L));
    items.add(new LightItem(11, (byte) 12, R.string.NSW_R));
    items.add(new LightItem(12, (byte) 13, R.string.FRA_V_L));
    items.add(new LightItem(13, (byte) 14, R.string.FRA_V_R));
    items.add(new LightItem(14, (byte) 16, R.string.FRA_Z_L));
    items.add(new LightItem(15, (byte) 17, R.string.FRA_Z_R));
    items.add(new LightItem(16, (byte) 18, R.string.BIX_L));
    items.add(new LightItem(17, (byte) 19, R.string.BIX_R));
    items.add(new LightItem(18, (byte) 20, R.string.SL_L));
    items.add(new LightItem(19, (byte) 21, R.string.SL_R));
    items.add(new LightItem(20, (byte) 22, R.string.SL_2_L));
    items.add(new LightItem(21, (byte) 23, R.string.SL_2_R));
    items.add(new LightItem(22, (byte) 24, R.string.BL_L));
    items.add(new LightItem(23, (byte) 25, R.string.BL_R));
    items.add(new LightItem(24, (byte) 26, R.string.BFD_L));
    items.add(new LightItem(25, (byte) 27, R.string.BFD_R));
    items.add(new LightItem(26, (byte) 28, R.string.NSL_L));
    items.add(new LightItem(27, (byte) 29, R.string.NSL_R));
    items.add(new LightItem(28, (byte) 30, R.string.RFS_L));
    items.add(new LightItem(29, (byte) 31, R.string.RFS_R));
    items.add(new LightItem(30, (byte) 32, R.string.FRA_H_L));
    items.add(new LightItem(31, (byte) 33, R.string.FRA_H_R));
    items.add(new LightItem(32, (byte) 34, R.string.KZL));
    items.add(new LightItem(33, (byte) 35, R.string.BL_M));
    items.add(new LightItem(34, (byte) 38, R.string.WBL_LED));
    items.add(new LightItem(35, (byte) 39, R.string.LCI_0));
    items.add(new LightItem(36, (byte) 40, R.string.LCI_1));
    items.add(new LightItem(37, (byte) 41, R.string.LCI_2));
    items.add(new LightItem(38, (byte) 42, R.string.LCI_3));
    items.add(new LightItem(39, (byte) 43, R.string.LCI_4));
    items.add(new LightItem(40, (byte) 44, R.string.LCI_5));
    items.add(new LightItem(41, (byte) 45, R.string.LCI_6));
    items.add(new LightItem(42, (byte) 46, R.string.LCI_7));
    items.add(new LightItem(43, (byte) 47, R.string.LCI_8));
    items.add(new LightItem(44, (byte) 48, R.string.TMS_LEUCHTRING_L));
    items.add(new LightItem(45, (byte) 49, R.string.TMS_LEUCHTRING_R));
    items.add(new LightItem(46, (byte) 50, R.string.TMS_SML_L));
    items.add(new LightItem(47, (byte) 51, R.string.TMS_SML_R));
    items.add(new LightItem(48, (byte) 52, R.string.TMS_DESIGN_L));
    items.add(new LightItem(49, (byte) 53, R.string.TMS_DESIGN_R));

    return items;
  }

  @Override
  public void execute(final ResultListener listener) {
    final Request request = new Request((byte) 0x40, new byte[] {0x22, 0x45, 0x04});
    connection.sendWithProtocol(
        request,
        new Adapter.MessageCallback() {

          @Override
          public void onError(Exception e) {
            listener.onFailure();
          }

          @Override
          public void onResponse(AckResponse response) {
            if (response.getServiceId() != 0x62) {
              listener.onFailure();
              return;
            }

            ArrayList<LightItem> result = new ArrayList();
            byte[] array = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
            for (int i = 0; i < array.length; i++) {
              LightItem item = findItemByIndex(i);
              if (item != null) {
                item.setEnabled(array[i] > 0);
                result.add(item);
              }
            }
            listener.onSuccess(result);
          }
        });
  }

  @Override
  public void run(LightItem item, final StatusListener listener) {
    byte[] data = new byte[] {
        0x2e,
        0x45,
        0x04,
        item.getId()
    };
    final Request request = new Request((byte) 0x40, data);
    connection.sendWithProtocol(
        request,
        new Adapter.MessageCallback() {

          @Override
          public void onError(Exception e) {
            listener.onFailure();
          }

          @Override
          public void onResponse(AckResponse response) {
            if (response.getServiceId() != 0x6e) {
              listener.onFailure();
              return;
            }
            listener.onSuccess();
          }
        });
  }
}
