/*
 * Describes one release for a what's-new list: a version name, separate paid and free version
 * codes, and an ordered list of entries, each marked with the app type it applies to. Entries
 * added through add are never headers. getHeader builds a fresh header entry on each call and does
 * not put it in Items.
 */
package com.jalnovio.musicpa.data;

import android.content.Context;

import java.util.ArrayList;

public class WhatsNewVersion {

    public enum AppType
    {
        Paid,
        Free,
        Both
    }

    /**
     * This is an inner class, so each element holds a reference to its enclosing version.
     */
    public class WhatsNewElement
    {
        public AppType PaidOnly;
        public String Description;
        public int DescriptionResource;
        public boolean Header;

        public WhatsNewElement(AppType paidOnly, String description, boolean header)
        {
            PaidOnly = paidOnly;
            Description = description;
            Header = header;
        }


        public WhatsNewElement(AppType paidOnly, int descriptionResource, boolean header)
        {
            PaidOnly = paidOnly;
            DescriptionResource = descriptionResource;
            Header = header;
        }

        /**
         * Prefers the string resource when a context is given and the id is non-zero. An element
         * built from a resource id has no Description, so without a context it returns null.
         */
        public String getDescription(Context context)
        {
            if ( context != null && DescriptionResource != 0 )
            {
                return context.getString(DescriptionResource);
            }
            else
                return Description;
        }
    }

    public String VersionName;
    public int PaidVersionCode;
    public int FreeVersionCode;

    public ArrayList<WhatsNewElement> Items = new ArrayList<WhatsNewElement>();

    public WhatsNewVersion(String versionName, int paidVersion, int freeVersion)
    {
        VersionName = versionName;
        PaidVersionCode = paidVersion;
        FreeVersionCode = freeVersion;
    }

    public void add(AppType paidOnly, String description)
    {
        Items.add(new WhatsNewElement(paidOnly, description, false));
    }

    public void add(AppType paidOnly, int description)
    {
        Items.add(new WhatsNewElement(paidOnly, description, false));
    }

    public WhatsNewElement getHeader()
    {
        // For a VersionName of "2.1", the header text is "v2.1".
        return new WhatsNewElement(AppType.Both, "v" + VersionName, true);
    }

}
