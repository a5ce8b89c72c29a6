package com.bravirio.repository;

import com.bravirio.entity.User;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Users keyed by Long id; the username is the login name.
 */
public interface UserRepository extends JpaRepository<User, Long> {
    /**
     * Exact match. AppUserDetailsService passes the trimmed, lower-cased name.
     */
    Optional<User> findByUsername(String username);
    /**
     * True only for an exact match on the stored name.
     */
    boolean existsByUsername(String username);
    /**
     * Case-insensitive substring match on full name or username; the order comes from pageable.
     */
    @Query("SELECT u FROM User u WHERE LOWER(u.fullName) LIKE LOWER(CONCAT('%',:q,'%')) OR LOWER(u.username) LIKE LOWER(CONCAT('%',:q,'%'))")
    Page<User> search(@Param("q") String query, Pageable pageable);
}
