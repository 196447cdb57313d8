// Stand-in for Nearby Messages (com.google.android.gms:play-services-nearby, not served; it needs Play services and a BLE radio): the strategy, filter and callback of a subscription.
package com.google.android.gms.nearby.messages;

public final class SubscribeOptions {
    final Strategy strategy;
    final MessageFilter filter;
    final SubscribeCallback callback;

    private SubscribeOptions(Builder builder) {
        this.strategy = builder.strategy;
        this.filter = builder.filter;
        this.callback = builder.callback;
    }

    public static class Builder {
        private Strategy strategy = Strategy.DEFAULT;
        /**
         * Null by default, so a subscription without a filter matches nothing here; the library
         * defaults to MessageFilter.INCLUDE_ALL_MY_TYPES.
         */
        private MessageFilter filter;
        private SubscribeCallback callback;

        public Builder setStrategy(Strategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder setCallback(SubscribeCallback callback) {
            this.callback = callback;
            return this;
        }

        public SubscribeOptions build() {
            return new SubscribeOptions(this);
        }
    }
}
