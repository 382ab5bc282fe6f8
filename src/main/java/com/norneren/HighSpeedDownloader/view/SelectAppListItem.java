/*
 * Holds the label and package name for one row of SelectAppAdapter.
 */
package com.norneren.HighSpeedDownloader.view;

public class SelectAppListItem
{
    public String label;
    public String packageName;
    
    public SelectAppListItem(String label, String packageName)
    {
        this.label = label;
        this.packageName = packageName;
    }
}
