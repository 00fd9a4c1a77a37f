/*
 * Declares one hook that receives a user's login and id to save.
 */
package com.syvetia.chat.model.users;

public interface IUserStateStore {
    void saveUserDetails(String userLogin, String userId);
}
