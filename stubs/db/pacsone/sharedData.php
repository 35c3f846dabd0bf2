<?php
// PacsOne shared data (sample): the gateway reads the version from it.
$VERSION = "6.2.1";
?>
