// Stand-in for the image library's options module (an obfuscated name that no served package holds).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
