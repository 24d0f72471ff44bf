/*
 * Jackson model of a subscription whose status is derived from its renewal, pending and trial
 * flags and its next transaction date; isAvaibleToTalk builds on that status. Unknown JSON
 * properties are ignored.
 */
package net.ralnera.vivo_chat.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subscription implements Serializable {

	public enum SubscriptionStatus
	{
		ACTIVE,
		TRIAL,
		PENDING,
		CANCELLED_LEFT_DAYS,
		CANCELLED
	}

	@JsonProperty("IdSubscription")
	public Integer idSubscription;

	@JsonProperty("IdPackage")
	public Integer idPackage;

	@JsonProperty("SubscriptionDate")
	public Date subscriptionDate;

	@JsonProperty("IsTrial")
	public Boolean isTrial;

	@JsonProperty("IsPending")
	public Boolean isPending;

	@JsonProperty("LastTransactionDate")
	public Date lastTransactionDate;

	@JsonProperty("NextTransactionDate")
	public Date nextTransactionDate;

	@JsonProperty("LastSuccessBillingDate")
	public Date lastSuccessBillingDate;

	@JsonProperty("HasToRenew")
	public Boolean hasToRenew;

	@JsonProperty("ExpirationDate")
	public Date expirationDate;

	@JsonProperty("CanHaveTrial")
	public Boolean canHaveTrial;

	/**
	 * Jackson neither reads nor writes this field, so it stays null unless other code assigns it.
	 */
	@JsonIgnore
	public Package subscriptionPackage;

	/**
	 * Unboxes hasToRenew, so it must be set, and isPending and isTrial must be set when it is
	 * true. With renewal on, pending wins over trial, and ACTIVE is the fallback. With renewal
	 * off, a next transaction date already in the past gives CANCELLED, while a future or null
	 * date gives CANCELLED_LEFT_DAYS.
	 */
	public SubscriptionStatus getStatus()
	{
		if(hasToRenew)
		{
			return isPending ? SubscriptionStatus.PENDING :
					isTrial ? SubscriptionStatus.TRIAL : SubscriptionStatus.ACTIVE;
		}
		else
		{
			return nextTransactionDate != null && nextTransactionDate.before(new Date()) ?
					SubscriptionStatus.CANCELLED : SubscriptionStatus.CANCELLED_LEFT_DAYS;
		}
	}

	/**
	 * True for ACTIVE, TRIAL and CANCELLED_LEFT_DAYS. Each comparison calls getStatus again, so
	 * each one reads the clock afresh.
	 */
	public boolean isAvaibleToTalk(){
		return  !getStatus().equals(SubscriptionStatus.CANCELLED) && !getStatus().equals(SubscriptionStatus.PENDING);
	}

}
