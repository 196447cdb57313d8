// Stand-in for the SumUp reader SDK (com.sumup:merchant-sdk, not served): a card payment to take (total, currency, title).
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public final class SumUpPayment {
    /**
     * This enum has only four currencies, while the SumUp SDK's Currency enum lists more of the
     * currencies it supports.
     */
    public enum Currency { EUR, CHF, GBP, USD }

    private final BigDecimal total;
    private final Currency currency;
    private final String title;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        title = builder.title;
    }

    public static Builder builder() {
        return new Builder();
    }

    public BigDecimal getTotal() {
        return total;
    }

    public Currency getCurrency() {
        return currency;
    }

    public String getTitle() {
        return title;
    }

    public static final class Builder {
        private BigDecimal total;
        private Currency currency = Currency.EUR;
        private String title;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public SumUpPayment build() {
            if (total == null || total.signum() <= 0) {
                throw new IllegalArgumentException("total must be greater than 0");
            }
            return new SumUpPayment(this);
        }
    }
}
