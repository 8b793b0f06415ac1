package kk.security;

/**
 * Holds the lock state and credentials. Password and recovery fields start as empty strings, token
 * starts null, and both flags start false.
 */
public class SecurityInfo {
	private boolean locked;
	private boolean verified;
	private String token;
	private String password = "";
	private String recoveryQuestion = "";
	private String recoveryAnswer = "";

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public String getRecoveryQuestion() {
		return recoveryQuestion;
	}

	public void setRecoveryQuestion(String recoveryQuestion) {
		this.recoveryQuestion = recoveryQuestion;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getRecoveryAnswer() {
		return recoveryAnswer;
	}

	public void setRecoveryAnswer(String recoveryAnswer) {
		this.recoveryAnswer = recoveryAnswer;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isVerified() {
		return verified;
	}

	public String getToken() {
		return token;
	}

}
