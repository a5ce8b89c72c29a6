package com.bravirio.security;

import com.bravirio.entity.User;

import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The signed-in user as Spring Security holds it: the PIN hash is the password, the active flag
 * enables the account, and the role becomes the single authority "ROLE_" + role name.
 */
public class AppUserPrincipal implements UserDetails {

    private final User user;

    public AppUserPrincipal(User user) {
        this.user = user;
    }

    /**
     * This is the entity loaded at sign-in. Later changes to the database row are not seen through
     * this reference.
     */
    public User getUser() {
        return user;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A user with no role throws NullPointerException here. A role named ADMIN becomes
        // ROLE_ADMIN, which is what hasRole("ADMIN") checks.
        return Collections.singletonList(new SimpleGrantedAuthority("ROLE_" + user.getRole().getName().name()));
    }

    @Override
    public String getPassword() {
        return user.getPinHash();
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public boolean isAccountNonExpired() {
        // Expiry, locking and credential expiry are never used; only the active flag can block
        // sign-in.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return user.isActive();
    }
}
