/*
 * The contract between the setup pages and their host: pages load the next page through it and
 * share the email, hash, person name and cancel flag.
 */
package nl.daldevio.android.kitchen.setup.user.base;

import androidx.fragment.app.Fragment;

public interface IUserSetupFlowHandler {
    void loadUserSetupPage(Fragment fragment);
    void setLoginEmailAndHashedPassword(String email, String hashedPassword);
    void setPersonName(String personName);
    String getLoginEmail();
    String getLoginHashedPassword();
    String getPersonName();
    boolean isCancelSetup();
    void setCancelSetup(boolean cancelSetup);
}
