package os.tools.manager;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Wakes the thread waiting on val$wait before showing the waiting state. The notify happens first,
 * so the waiter resumes without waiting for the UI work.
 */
class scriptManagerActivity$23 implements Runnable {
	final scriptManagerActivity this$0;
	private final Object val$wait;
	private final SMBFileroot val$newPwd;
	private final PwdButton val$pwdButton;

	scriptManagerActivity$23(final scriptManagerActivity this$0, final Object val$wait, final SMBFileroot val$newPwd, final PwdButton val$pwdButton) {
		this.this$0 = this$0;
		this.val$wait = val$wait;
		this.val$newPwd = val$newPwd;
		this.val$pwdButton = val$pwdButton;
	}

	public void run() {
		synchronized(this.val$wait) {
			this.val$wait.notify();
		}
		this.this$0.showWaiting(this.val$newPwd, this.val$pwdButton);
	}
}
