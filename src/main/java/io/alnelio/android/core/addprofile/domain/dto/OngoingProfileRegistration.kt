/*
 * Holds a profile registration in progress. Only the organization and user IDs are required, and
 * the other fields stay null until later steps, such as verification, fill them.
 */
package io.alnelio.android.core.addprofile.domain.dto

import io.alnelio.android.core.common.domain.dto.OSMCode
import io.alnelio.android.core.common.domain.dto.PrimaryDataset

data class OngoingProfileRegistration(
    val organizationId: String,
    val userId: String,
    val userFullName: String? = null,
    val organizationName: String? = null,
    val primaryDataset: PrimaryDataset? = null,
    val osmCode: OSMCode? = null,
    val datasets: List<Dataset>? = null,
    val organizationPublicKey: String? = null,
    val kviqSeed: ByteArray? = null,
)
