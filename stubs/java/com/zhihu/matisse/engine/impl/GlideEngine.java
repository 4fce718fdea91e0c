// Stand-in for Matisse (GlideEngine): the thumbnail loader of the picker's grid; this picker has
// no grid, so it has nothing to load.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
