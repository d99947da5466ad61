package app.diagnostics;

import protocol.Request;

class FirstProbeBranchADelay implements Runnable {
    final FirstProbeBranchAReply reply;

    FirstProbeBranchADelay(FirstProbeBranchAReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request pid01HazyResp = new Request((byte) 0x29, new byte[]{0x22, 0x40, 0x00});
        reply.branch.handler.connection.sendWithProtocol(pid01HazyResp, new FirstProbeBranchAVerify(this));
    }
}
