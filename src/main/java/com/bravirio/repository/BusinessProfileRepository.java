/*
 * Gives Spring Data JPA CRUD access to BusinessProfile rows by Long id.
 */
package com.bravirio.repository;

import com.bravirio.entity.BusinessProfile;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BusinessProfileRepository extends JpaRepository<BusinessProfile, Long> {
}
