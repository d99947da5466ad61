package app.diagnostics;

import adapter.Adapter;
import ecu.LightItem;
import io.raldelor.bimmerlink.R;
import protocol.AckResponse;
import protocol.Request;

import java.util.ArrayList;
import java.util.Arrays;

public class FrontLightsModule extends RequestRouter {

  private ArrayList<LightItem> lightItems;

  public FrontLightsModule(Adapter adapter) {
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

    items.add(new LightItem(0, (byte) 0, R.string.FL_L));
    items.add(new LightItem(1, (byte) 1, R.string.FL_R));
    items.add(new LightItem(2, (byte) 2, R.string.AL_L));
    items.add(new LightItem(3, (byte) 3, R.string.AL_R));

    items.add(new LightItem(4, (byte) 4, R.string.SML_L));
    items.add(new LightItem(5, (byte) 5, R.string.SML_R));
    items.add(new LightItem(6, (byte) 6, R.string.NSW_L));
    items.add(new LightItem(7, (byte) 7, R.string.NSW_R));

    items.add(new LightItem(8, (byte) 8, R.string.FRA_V_L_1));
    items.add(new LightItem(9, (byte) 9, R.string.FRA_V_R_1));
    items.add(new LightItem(10, (byte) 10, R.string.FRA_H_L));
    items.add(new LightItem(11, (byte) 11, R.string.FRA_H_R));

    items.add(new LightItem(12, (byte) 12, R.string.FRA_V_L_2));
    items.add(new LightItem(13, (byte) 13, R.string.FRA_V_R_2));
    items.add(new LightItem(14, (byte) 14, R.string.BL_L));
    items.add(new LightItem(15, (byte) 15, R.string.BL_R));

    items.add(new LightItem(16, (byte) 16, R.string.BL_M));
    items.add(new LightItem(17, (byte) 17, R.string.SL_L));
    items.add(new LightItem(18, (byte) 18, R.string.SL_R));
    items.add(new LightItem(19, (byte) 19, R.string.SL_2_L));

    items.add(new LightItem(20, (byte) 20, R.string.SL_2_R));
    items.add(new LightItem(21, (byte) 21, R.string.KZL_L));
    items.add(new LightItem(22, (byte) 22, R.string.KZL_R));
    items.add(new LightItem(23, (byte) 23, R.string.NSL_L));

    items.add(new LightItem(24, (byte) 24, R.string.NSL_R));
    items.add(new LightItem(25, (byte) 25, R.string.RFS_L));
    items.add(new LightItem(26, (byte) 26, R.string.RFS_R));
    items.add(new LightItem(27, (byte) 27, R.string.FRA_ZUSATZ_LINKS));

    items.add(new LightItem(28, (byte) 28, R.string.FRA_ZUSATZ_RECHTS));
    items.add(new LightItem(29, (byte) 29, R.string.SML_2));
    items.add(new LightItem(31, (byte) 31, R.string.SML_1));
    items.add(new LightItem(32, (byte) 0x84, R.string.BEGRL_LINKS_AUSSEN));

    items.add(new LightItem(33, (byte) 0x85, R.string.BEGRL_RECHTS_AUSSEN));
    items.add(new LightItem(34, (byte) 0x93, R.string.BEGRL_LINKS_INNEN));
    items.add(new LightItem(35, (byte) 0x94, R.string.BEGRL_RECHTS_INNEN));

    return items;
  }

  @Override
  public void execute(final ResultListener listener) {
    final Request request = new Request((byte) 0x70, new byte[] {0x30, 0x13, 0x01});
    connection.sendWithProtocol(
        request,
        new Adapter.MessageCallback() {

          @Override
          public void onError(Exception e) {
            listener.onFailure();
          }

          @Override
          public void onResponse(AckResponse response) {
            if (response.getServiceId() != 0x70) {
              listener.onFailure();
              return;
            }

            ArrayList<LightItem> result = new ArrayList();
            byte[] array = Arrays.copyOfRange(response.getData(), 3, response.getData().length);
            for (int i = 0; i < array.length; i++) {
              for (int b = 0; b < 8; b++) {
                int index = i * 8 + b;
                LightItem item = findItemByIndex(index);
                if (item != null) {
                  item.setEnabled(isBitSet(array, index));
                  result.add(item);
                }
              }
            }
            listener.onSuccess(result);
          }
        });
  }

  @Override
  public void run(LightItem item, final StatusListener listener) {
    byte[] data = new byte[] {
        0x30,
        0x13,
        0x7,
        item.getId()
    };
    final Request request = new Request((byte) 0x70, data);
    connection.sendWithProtocol(
        request,
        new Adapter.MessageCallback() {

          @Override
          public void onError(Exception e) {
            listener.onFailure();
          }

          @Override
          public void onResponse(AckResponse response) {
            if (response.getServiceId() != 0x70) {
              listener.onFailure();
              return;
            }
            listener.onSuccess();
          }
        });
  }

  public boolean isBitSet(byte[] b, int bit) {
    int arrayIndex = bit / 8;
    int subIndex = bit % 8;
    return (((b)[arrayIndex] >> (subIndex)) & 0x01) == 1;
  }
}
