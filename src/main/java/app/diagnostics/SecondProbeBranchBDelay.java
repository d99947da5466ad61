package app.diagnostics;

import protocol.Request;

class SecondProbeBranchBDelay implements Runnable {
    final SecondProbeBranchBReply reply;

    SecondProbeBranchBDelay(SecondProbeBranchBReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request request = new Request((byte) 0x2a, new byte[]{0x22, 0x40, 0x00});
        this.reply.branch.handler.connection.sendWithProtocol(request, new SecondProbeBranchBVerify(this));
    }
}
