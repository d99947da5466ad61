package app.diagnostics;

import protocol.Request;

class FirstProbeBranchBDelay implements Runnable {
    final FirstProbeBranchBReply reply;

    FirstProbeBranchBDelay(FirstProbeBranchBReply reply) {
        this.reply = reply;
    }

    @Override
    public void run() {
        Request pid01HazyResp = new Request((byte) 0x29, new byte[]{0x22, 0x40, 0x00});
        this.reply.branch.handler.connection.sendWithProtocol(pid01HazyResp, new FirstProbeBranchBVerify(this));
    }
}
