package app.diagnostics;

import protocol.Request;

class SecondProbeBranchADelay implements Runnable {
    final SecondProbeBranchAReply reply;

    SecondProbeBranchADelay(SecondProbeBranchAReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request request = new Request((byte) 0x2a, new byte[]{0x22, 0x40, 0x00});
        this.reply.branch.handler.connection.sendWithProtocol(request, new SecondProbeBranchAVerify(this));
    }
}
