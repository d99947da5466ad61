package app.diagnostics;

import protocol.Request;

class FirstProbeBranchBDelay implements Runnable {
    final FirstProbeBranchBReply reply;

    FirstProbeBranchBDelay(FirstProbeBranchBReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request request = new Request((byte) 0x29, new byte[]{0x22, 0x40, 0x00});
        this.reply.branch.handler.connection.sendWithProtocol(request, new FirstProbeBranchBVerify(this));
    }
}
