// Stand-in for the Amazon Publisher Services DTBAdNetwork: the mediating networks the code names.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    ADMOB
}
