package com.fendefen.captureit.classes;

/**
 * A user who has logged on online at least once on this device, kept in the offlineUsers table so
 * the same user can log on again without a network. It is the stored counterpart of User.
 */
public class OfflineUser
{
	private int id;
	private int userId;
	private String userName;
	private String firstName;
	private String lastName;
	private String companyName;
	private String fendefenNo;
	/**
	 * SHA-256 hex of the password, compared with the hash of the typed password at offline log-on.
	 */
	private String userHash;
	private String userSalt;
	/**
	 * Same meaning as User's media rule: 1 = media uploads on Wi-Fi only.
	 */
	private int mediaRule;

	public OfflineUser()
	{

	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getFendefenNo() {
		return fendefenNo;
	}

	public void setFendefenNo(String fendefenNo) {
		this.fendefenNo = fendefenNo;
	}

	public String getUserHash() {
		return userHash;
	}

	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}

	public String getUserSalt() {
		return userSalt;
	}

	public void setUserSalt(String userSalt) {
		this.userSalt = userSalt;
	}

	public int getMediaRule() {
		return mediaRule;
	}

	public void setMediaRule(int mediaRule) {
		this.mediaRule = mediaRule;
	}
}
