package com.bravirio.security;

import com.bravirio.repository.UserRepository;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Loads the signing-in user by username for the PIN login. Usernames are stored trimmed and
 * lower-cased (see UserService), so the typed name is looked up the same way. An inactive user is
 * refused by Spring Security through {@link AppUserPrincipal#isEnabled()}.
 */
@Service
public class AppUserDetailsService implements UserDetailsService {

    private final UserRepository userRepository;

    public AppUserDetailsService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public UserDetails loadUserByUsername(String username) {
        // A null name is looked up as an empty key instead of throwing NullPointerException.
        // Otherwise spaces and case are ignored: " Admin " finds "admin".
        String key = username == null ? "" : username.trim().toLowerCase();
        return userRepository.findByUsername(key)
                .map(AppUserPrincipal::new)
                .orElseThrow(() -> new UsernameNotFoundException("Unknown user: " + key));
    }
}
