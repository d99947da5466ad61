package app.diagnostics;

import protocol.Request;

class FirstProbeBranchADelay implements Runnable {
    final FirstProbeBranchAReply reply;

    FirstProbeBranchADelay(FirstProbeBranchAReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request request = new Request((byte) 0x29, new byte[]{0x22, 0x40, 0x00});
        reply.branch.handler.connection.sendWithProtocol(request, new FirstProbeBranchAVerify(this));
    }
}
