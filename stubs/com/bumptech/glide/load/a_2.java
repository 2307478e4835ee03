// Stand-in for the image library's decode formats (an obfuscated name that no served package holds).
package com.bumptech.glide.load;

public enum a_2 {
    PREFER_ARGB_8888
}
