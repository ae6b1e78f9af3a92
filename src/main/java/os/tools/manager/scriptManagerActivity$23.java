package os.tools.manager;

import os.devwom.smbrowserlibrary.base.SMBFileroot;

/**
 * Wakes the thread waiting on wait before showing the waiting state. The notify happens first,
 * so the waiter resumes without waiting for the UI work.
 */
class scriptManagerActivity$23 implements Runnable {
	final scriptManagerActivity owner;
	private final Object wait;
	private final SMBFileroot newPwd;
	private final PwdButton pwdButton;

	scriptManagerActivity$23(final scriptManagerActivity owner, final Object wait, final SMBFileroot newPwd, final PwdButton pwdButton) {
		this.owner = owner;
		this.wait = wait;
		this.newPwd = newPwd;
		this.pwdButton = pwdButton;
	}

	public void run() {
		synchronized(this.wait) {
			this.wait.notify();
		}
		this.owner.showWaiting(this.newPwd, this.pwdButton);
	}
}
