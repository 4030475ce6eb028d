// Stand-in for the Baidu client-update SDK's RuleInfo (no registry serves it): no members are used.
package com.baidu.clientupdate.appinfo;

import java.io.Serializable;

public class RuleInfo implements Serializable {
}
