package app.diagnostics;

import adapter.Adapter;
import android.os.Handler;
import ecu.BaseEcu;
import command.Completion;
import command.PreparationRequest;
import protocol.AckResponse;
import protocol.Request;

public class SecurityUnlockHandler extends BlockReader {

  int failureCount = 0;

  public SecurityUnlockHandler(BaseEcu ecu) {
    super(ecu);
  }

  @Override
  public void verify(final Callback callback) {
    PreparationRequest request = new PreparationRequest(0x03FC);
    connection.getConnection().sendAndValidate(
        request,
        new Completion() {

          @Override
          public void onComplete() {
            Request firstRequest = new Request((byte) 0x12, new byte[] {0x2E, 0x40, 0x00, 0x01});
            sendRequest(firstRequest,
                new Adapter.MessageCallback() {

                  @Override
                  public void onError(Exception e) {
                    callback.onFailure(e);
                  }

                  @Override
                  public void onResponse(AckResponse response) {
                    if (response.getServiceId() != 0x6e) {
                      callback.onFailure(new Exception("Invalid service identifier."));
                      return;
                    }
                    Request secondRequest = new Request((byte) 0x12, new byte[] {0x31, 0x01, 0x0F, 0x01});
                    sendRequest(secondRequest,
                        new Adapter.MessageCallback() {

                          @Override
                          public void onError(Exception e) {
                            callback.onFailure(e);
                          }

                          @Override
                          public void onResponse(AckResponse response) {
                            if (response.getServiceId() != 0x71) {
                              callback.onFailure(new Exception("Invalid service identifier."));
                              return;
                            }
                            Request thirdRequest = new Request((byte) 0x12, new byte[] {0x31, 0x01, 0x0F, 0x02});
                            sendRequest(thirdRequest,
                                new Adapter.MessageCallback() {

                                  @Override
                                  public void onError(Exception e) {
                                    callback.onFailure(e);
                                  }

                                  @Override
                                  public void onResponse(AckResponse response) {
                                    if (response.getServiceId() != 0x71) {
                                      callback.onFailure(new Exception("Invalid service identifier."));
                                      return;
                                    }
                                    Request fourthRequest = new Request((byte) 0x12, new byte[] {0x31, 0x01, 0x0F, 0x03});
                                    sendRequest(fourthRequest,
                                        new Adapter.MessageCallback() {

                                          @Override
                                          public void onError(Exception e) {
                                            callback.onFailure(e);
                                          }

                                          @Override
                                          public void onResponse(AckResponse response) {
                                            if (response.getServiceId() != 0x71) {
                                              callback.onFailure(new Exception("Invalid service identifier."));
                                              return;
                                            }
                                            Request fifthRequest = new Request((byte) 0x12, new byte[] {0x31, 0x01, 0x0F, 0x04});
                                            sendRequest(fifthRequest,
                                                new Adapter.MessageCallback() {

                                                  @Override
                                                  public void onError(Exception e) {
                                                    callback.onFailure(e);
                                                  }

                                                  @Override
                                                  public void onResponse(AckResponse response) {
                                                    if (response.getServiceId() != 0x71) {
                                                      callback.onFailure(new Exception("Invalid service identifier."));
                                                      return;
                                                    }
                                                    Request sixthRequest = new Request((byte) 0x12, new byte[] {0x31, 0x01, 0x0F, 0x05});
                                                    sendRequest(sixthRequest,
                                                        new Adapter.MessageCallback() {

                                                          @Override
                                                          public void onError(Exception e) {
                                                            callback.onFailure(e);
                                                          }

                                                          @Override
                                                          public void onResponse(AckResponse response) {
                                                            if (response.getServiceId() != 0x71) {
                                                              callback.onFailure(new Exception("Invalid service identifier."));
                                                              return;
                                                            }
                                                            // Success
                                                            callback.onSuccess();
                                                          }
                                                        });
                                                  }
                                                });
                                          }
                                        });

                                  }
                                });

                          }
                        });
                  }
                });
          }

          @Override
          public void onError(Exception e) {
            callback.onFailure(e);
          }
        });
          
  }

  public void sendRequest(Request req, Adapter.MessageCallback callback) {
    connection.getConnection().sendWithProtocol(req, new RetryResponseListener(this, callback, req));
  }

  class RetryResponseListener implements Adapter.MessageCallback {

    final SecurityUnlockHandler handler;
    final Adapter.MessageCallback callback;
    final Request request;

    RetryResponseListener(SecurityUnlockHandler handler, Adapter.MessageCallback callback, Request req) {
      this.handler = handler;
      this.callback = callback;
      this.request = req;
    }

    @Override
    public void onError(Exception e) {
      callback.onError(e);
    }

    @Override
    public void onResponse(AckResponse response) {
      // Error code 0x21: resend after one second, give up after three attempts
      if (response.isNegative() && response.getErrorCode() == 0x21) {
        handler.failureCount++;
        if (handler.failureCount >= 3) {
          handler.failureCount = 0;
          callback.onError(new Exception("Invalid response"));
        }
        else {
          new Handler().postDelayed(new RetryRunnable(this), 1000);
        }
      }
      else {
        handler.failureCount = 0;
        callback.onResponse(response);
      }
    }

    class RetryRunnable implements Runnable {

      final RetryResponseListener listener;

      RetryRunnable(RetryResponseListener listener) {
        this.listener = listener;
      }

      @Override
      public void run() {
        listener.handler.sendRequest(listener.request, listener.callback);
      }
    }
  }
}
