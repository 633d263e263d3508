// Stand-in for a Tag Manager runtime type, which no registry serves: m names it as its source.
package com.google.tagmanager;

final class l {
}
