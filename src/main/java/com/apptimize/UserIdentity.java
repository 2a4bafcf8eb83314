/*
 * Equal and hashed by id alone, so two instances with the same id share TestStore entries; a null
 * id makes both methods throw.
 */
package com.apptimize;

public class UserIdentity {
    private final String id;

    public UserIdentity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserIdentity && id.equals(((UserIdentity) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
