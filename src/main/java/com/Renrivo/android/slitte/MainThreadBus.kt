/*
 * Delivers events to registered objects on the main thread, using reflection. Each post copies the
 * receiver list. For every receiver it calls each @Subscribe method, searched up the class chain,
 * whose single parameter type accepts the event's class. Registration order matters, because the
 * last registered receiver is the one postExceptCurrent skips. Posts made from other threads are
 * re-posted to the main looper, so they run later and in posting order.
 */
package com.Renrivo.android.slitte

import android.os.Handler
import android.os.Looper
import com.squareup.otto.Subscribe
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * A small event bus that always delivers on the main thread. Receivers register themselves and
 * get every posted event in their `@Subscribe` methods whose single parameter accepts it.
 */
class MainThreadBus private constructor() {

    private val receivers = ArrayList<Any>()
    private val handler = Handler(Looper.getMainLooper())

    /** Registers [receiver]; the receiver registered last is the "current" one. */
    fun register(receiver: Any) {
        synchronized(receivers) {
            // Removing first means a repeated registration moves the receiver to the end instead
            // of adding it twice.
            receivers.remove(receiver)
            receivers.add(receiver)
        }
    }

    fun unregister(receiver: Any) {
        synchronized(receivers) {
            receivers.remove(receiver)
        }
    }

    /** Delivers [event] to every registered receiver. */
    fun post(event: Any) {
        dispatch(event, null)
    }

    /**
     * Delivers [event] to every registered receiver except the current one (the one registered
     * last), so the screen in front does not get its own event back.
     */
    fun postExceptCurrent(event: Any) {
        // The receiver to skip is fixed at post time. With no receivers it is null, and nothing is
        // delivered anyway.
        val current = synchronized(receivers) { receivers.lastOrNull() }
        dispatch(event, current)
    }

    private fun dispatch(event: Any, except: Any?) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { dispatch(event, except) }
            return
        }
        // Works on a snapshot, so a subscriber can register or unregister during delivery; such
        // changes take effect from the next post.
        val targets = synchronized(receivers) { ArrayList(receivers) }
        for (receiver in targets) {
            if (receiver === except) continue
            for (method in subscriberMethods(receiver.javaClass, event.javaClass)) {
                try {
                    method.invoke(receiver, event)
                } catch (e: InvocationTargetException) {
                    // A subscriber's exception is rethrown wrapped, which stops delivery to the
                    // receivers that remain.
                    throw RuntimeException("Could not dispatch event: " + event.javaClass + " to " + method, e.cause)
                }
            }
        }
    }

    private fun subscriberMethods(receiverClass: Class<*>, eventClass: Class<*>): List<Method> {
        val result = ArrayList<Method>()
        var cls: Class<*>? = receiverClass
        while (cls != null && cls != Any::class.java) {
            for (method in cls.declaredMethods) {
                // isAssignableFrom lets a method whose parameter is a supertype of the event, such
                // as Any, receive that event.
                if (method.isAnnotationPresent(Subscribe::class.java) && method.parameterTypes.size == 1
                        && method.parameterTypes[0].isAssignableFrom(eventClass)) {
                    method.isAccessible = true
                    result.add(method)
                }
            }
            // Methods declared in superclasses are also collected; the walk stops before Any. The
            // search is repeated on every dispatch.
            cls = cls.superclass
        }
        return result
    }

    companion object {
        private val INSTANCE = MainThreadBus()

        @JvmStatic
        fun getInstance(): MainThreadBus = INSTANCE
    }
}
