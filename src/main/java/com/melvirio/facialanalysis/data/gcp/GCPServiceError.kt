/*
 * Sealed exception hierarchy, so a when over these errors can be exhaustive.
 */
package com.melvirio.facialanalysis.data.gcp

sealed class GCPServiceError : Exception() {
    object InvalidURL : GCPServiceError() {
        override val message: String = "Invalid GCP service URL"
    }
    
    /**
     * The only case that carries its own message; equal messages make equal values.
     */
    data class RequestFailed(override val message: String) : GCPServiceError()
    
    object InvalidData : GCPServiceError() {
        override val message: String = "Failed to decode GCP response"
    }
}
