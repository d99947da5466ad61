package app.diagnostics;

import adapter.Adapter;
import protocol.AckResponse;
import protocol.Request;

public class ModuleIdentityReader extends ProbeService {

  public ModuleIdentityReader(Adapter adapter) {
    super(adapter);
  }

  @Override
  public void execute(final ByteListener listener) {
    final Request request = new Request((byte) 0x40, new byte[] {0x22, 0x10, 0x0B});
    connection.sendWithProtocol(
        request,
        new Adapter.MessageCallback() {

          @Override
          public void onError(Exception e) {
            listener.onFailure(e);
          }

          @Override
          public void onResponse(AckResponse response) {
            if (response.getServiceId() != 0x62) {
              listener.onFailure(new Exception("Invalid service identifier"));
              return;
            }
            if (response.getData().length != 43) {
              listener.onFailure(new Exception("Invalid response"));
              return;
            }
            byte result = response.getData()[31];
            listener.onSuccess(result);
          }
        });
  }
}
