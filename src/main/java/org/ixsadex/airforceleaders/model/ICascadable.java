/*
 * Lets a Realm object handle its own deletion for RealmHelper's cascade helpers.
 */
package org.ixsadex.airforceleaders.model;

public interface ICascadable
{
    void cascadeDelete();
}
