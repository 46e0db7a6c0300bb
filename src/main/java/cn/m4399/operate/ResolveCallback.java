/*
 * Runs on the UI thread after RedirectResolver: dismisses its progress dialog, then continues the
 * download with the possibly rewritten args.
 */
package cn.m4399.operate;

class ResolveCallback implements Runnable {
    final RedirectResolver owner;

    ResolveCallback(RedirectResolver owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialog.dismiss();
        ActionLauncher.downloadApk(owner.activity, owner.actionArgs, owner.direct);
    }
}
