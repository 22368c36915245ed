package org.zentadex.talk24.data.xmpp
