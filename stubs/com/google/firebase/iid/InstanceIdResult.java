// Stand-in for Firebase instance ids (not served): the answer holding the install's id.
package com.google.firebase.iid;

/**
 * Lacks getId, which Firebase's interface also declares.
 */
public interface InstanceIdResult {
    String getToken();
}
