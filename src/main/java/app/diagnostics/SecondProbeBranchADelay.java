package app.diagnostics;

import protocol.Request;

class SecondProbeBranchADelay implements Runnable {
    final SecondProbeBranchAReply reply;

    SecondProbeBranchADelay(SecondProbeBranchAReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request pid01HazyResp = new Request((byte) 0x2a, new byte[]{0x22, 0x40, 0x00});
        this.reply.branch.handler.connection.sendWithProtocol(pid01HazyResp, new SecondProbeBranchAVerify(this));
    }
}
