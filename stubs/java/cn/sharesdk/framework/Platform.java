// Stand-in for the ShareSDK's Platform (no registry serves it): a share target; no members are used.
package cn.sharesdk.framework;

public class Platform {
}
