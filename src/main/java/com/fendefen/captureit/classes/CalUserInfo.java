/*
 * Holds one user's credentials and identifiers together with a calendar entry, a scheduled flag, a
 * range, a job-progress value and an item id. The constructor stamps fixed client values: the
 * software type, the version from NetworkClient and the origin token. It also copies the current
 * user's id into AssessorID. None of these four fields has a setter, so they keep what the
 * constructor wrote. The other fields are plain get/set storage with no checks.
 */
package com.fendefen.captureit.classes;

import com.fendefen.captureit.helpers.MyApplication;
import com.fendefen.captureit.helpers.NetworkClient;

public class CalUserInfo {
    /**
     * Stays 0 until setUserID is called, and is kept apart from AssessorID.
     */
    private int UserID;
    private String Encryption, AssessorNo, Username, Password, SoftwareType, Encrypt,
            VersionNumber, JobToAssessorNo, TransactionId, TokenForOriginatingDevice;
        /**
         * Null until setEntries is called; the class never reads into it.
         */
        private CalendarEntry Entries;
        private boolean isScheduled;
        /**
         * Written only by the constructor, and this class has no getter or setter for it.
         */
        private int AssessorID;
        private Range range;
        private MyApplication.JobProgress jobProgress;
        private int itemId;

        /**
         * Needs MyApplication.getCurrentUser() to return a user, or calling getUserId throws
         * NullPointerException. The version is read from NetworkClient each time an object is
         * built.
         */
        public CalUserInfo() {
            SoftwareType = "FendefenForms";
            VersionNumber = NetworkClient.VERSION_NUMBER;
            TokenForOriginatingDevice = "Android";
            AssessorID = MyApplication.getCurrentUser().getUserId();
        }

        public int getUserID() {
            return UserID;
        }

        public void setUserID(int userID) {
            UserID = userID;
        }

        public String getEncryption() {
            return Encryption;
        }

        public void setEncryption(String encryption) {
            Encryption = encryption;
        }


        public CalendarEntry getEntries() {
            return Entries;
        }

        public void setEntries(CalendarEntry Entries) {
            this.Entries = Entries;
        }

        public boolean isScheduled() {
            return isScheduled;
        }

        public void setScheduled(boolean isSceduled) {
            this.isScheduled = isSceduled;
        }

        public String getAssessorNo() {
            return AssessorNo;
        }

        public void setAssessorNo(String assessorNo) {
            AssessorNo = assessorNo;
        }

        public String getUsername() {
            return Username;
        }

        public void setUsername(String username) {
            Username = username;
        }

        public String getPassword() {
            return Password;
        }

        public void setPassword(String password) {
            Password = password;
        }

        public String getJobToAssessorNo() {
            return JobToAssessorNo;
        }

        public void setJobToAssessorNo(String jobToAssessorNo) {
            JobToAssessorNo = jobToAssessorNo;
        }

        public String getTransactionId() {
            return TransactionId;
        }

        public void setTransactionId(String transactionId) {
            TransactionId = transactionId;
        }

        public String getEncrypt() {
            return Encrypt;
        }

        public void setEncrypt(String encrypt) {
            Encrypt = encrypt;
        }

        /**
         * itemId defaults to 0 when never set, which looks the same as an explicit zero.
         */
        public int getItemId() {
            return itemId;
        }

        public void setItemId(int itemId) {
            this.itemId = itemId;
        }

        public Range getRange() {
            return range;
        }

        public void setRange(Range range) {
            this.range = range;
        }

        public MyApplication.JobProgress getJobProgress() {
            return jobProgress;
        }

        public void setJobProgress(MyApplication.JobProgress jobProgress) {
            this.jobProgress = jobProgress;
        }

}
