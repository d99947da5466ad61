package app.diagnostics;

import protocol.Request;

class ThirdProbeBranchADelay implements Runnable {
    final ThirdProbeBranchAReply reply;

    ThirdProbeBranchADelay(ThirdProbeBranchAReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request request = new Request((byte) 0x2A, new byte[]{0x22, 0x40, 0x00});
        reply.branch.handler.connection.sendWithProtocol(request, new ThirdProbeBranchAVerify(this));
    }
}
