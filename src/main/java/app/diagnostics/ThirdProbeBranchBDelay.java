package app.diagnostics;

import protocol.Request;

class ThirdProbeBranchBDelay implements Runnable {
    final ThirdProbeBranchBReply reply;

    ThirdProbeBranchBDelay(ThirdProbeBranchBReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request request = new Request((byte) 0x2A, new byte[]{0x22, 0x40, 0x00});
        this.reply.branch.handler.connection.sendWithProtocol(request, new ThirdProbeBranchBVerify(this));
    }
}
