// Stand-in for Firebase Instance ID: a locally generated id and token, no server.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor() {
    /**
     * New on each app start, while Firebase keeps the id across launches.
     */
    private val result = InstanceIdResult(UUID.randomUUID().toString(), UUID.randomUUID().toString())
    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(result)

    companion object {
        private val instance = FirebaseInstanceId()
        @JvmStatic
        fun getInstance() = instance
    }
}
